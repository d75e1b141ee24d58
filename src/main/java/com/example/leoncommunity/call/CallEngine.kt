/*
 * Runs one two-party WebRTC call and publishes its progress as immutable CallUiState snapshots,
 * which includes a step-by-step setup log shown to the user. start() saves the phone's audio
 * settings, moves audio into communication mode and builds the factory, local tracks and peer
 * connection, in that order. It then joins the signaling room on an IO coroutine and hands
 * incoming messages to a poll loop. Peers meet through meet() and handleSignal(); the side with
 * the higher peer id makes every offer, and remote ICE candidates are buffered until a remote
 * description exists. Peer-connection and data-channel callbacks, the telemetry jobs and the
 * controls all change state only through the synchronized setState(). stop() tears everything down
 * in a fixed order and restores the saved audio settings.
 */
package com.example.leoncommunity.call

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import com.example.leoncommunity.SecureWindows
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.IceServer
import com.example.leoncommunity.data.Signal
import com.example.leoncommunity.data.retryOnNetwork

import java.nio.ByteBuffer
import java.util.UUID
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The 1:1 call engine — everything outside the UI: media, signaling, ICE and audio routing,
 * with a user-visible step log (server → their phone → paths → keys → media).
 *
 * One instance per call screen. It owns its own factory + EglBase, both released in stop().
 */
class CallEngine(private val appCtx: Context, private val scope: CoroutineScope) {

    /** Shared GL context — SurfaceViewRenderer instances created for this call must init() with it. */
    val eglBase: EglBase = EglBase.create()
    // Timestamped trace lines ("+Nms") in logcat.
    private val t0 = SystemClock.elapsedRealtime()
    /**
     * Logs the time since this engine was created under the tag "LeonCall". For example, an engine
     * created at elapsedRealtime 10_000 that marks at 10_350 logs "+350ms joined room…".
     */
    private fun mark(what: String) = Log.i("LeonCall", "+${SystemClock.elapsedRealtime() - t0}ms $what")

    /**
     * Main-thread handler. It delivers state snapshots to onState and receives audio-device
     * callbacks, so the UI listener always runs on the main looper whichever thread changed the
     * state.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Synchronized because IO coroutines, WebRTC observer threads and the main thread all call it.
     * The read-modify-write of state stays atomic. The snapshot s is captured inside the lock, so
     * each posted callback carries the state of its own update and not a later one.
     */
    @Synchronized
    internal fun setState(update: (CallUiState) -> CallUiState) {
        state = update(state)
        val s = state
        main.post { onState?.invoke(s) }
    }
    /** Update one setup step of the user-visible log. */
    private fun step(id: Step, s: StepState, detail: String? = null, label: String? = null, force: Boolean = false) {
        // Goes through setState, so it shares the lock and the main-thread delivery. Only the
        // entry with a matching id changes. A null detail or label keeps the old text, so callers
        // can change only the state.
        setState { st ->
            st.copy(steps = st.steps.map {
                // Example: ROUTE is already OK and ICE re-enters CHECKING outside a reconnect, so
                // force is false; the step stays OK. Once reconnecting, the same call passes
                // force=true and the step returns to RUN.
                when {
                    it.id != id -> it
                    // a finished step only goes back to running when forced
                    it.state == StepState.OK && s == StepState.RUN && !force -> it
                    else -> it.copy(state = s, detail = detail ?: it.detail, label = label ?: it.label)
                }
            })
        }
    }
    /**
     * first() throws NoSuchElementException if the steps list has no entry for the id. These two
     * readers read state directly, without going through setState.
     */
    private fun stepState(id: Step) = state.steps.first { it.id == id }.state
    private fun stepLabel(id: Step) = state.steps.first { it.id == id }.label

    /**
     * previousAudioMode and previousSpeakerphoneOn are captured in start() before the engine
     * changes anything. stop() writes them back.
     */
    private val audioManager = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false
    /**
     * Records whether deviceCallback is registered, so stop() unregisters it only after start()
     * registered it.
     */
    private var deviceCallbackOn = false
    /** Set when output should go to the speaker (video); cleared when a headset appears. */
    private var speakerWanted = false

    /**
     * Counts as a headset: wired headsets and headphones, Bluetooth SCO and USB headsets. BLE
     * headsets and hearing aids count only on API 31 and above; on older releases those two types
     * return false.
     */
    private fun isHeadset(type: Int) =
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            (Build.VERSION.SDK_INT >= 31 &&
                (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_HEARING_AID))

    /**
     * API 31+ only; below that it is null and legacyHeadset() answers instead. minByOrNull keys
     * Bluetooth (SCO or BLE) as 0 and everything else as 1, and it keeps the first of equal keys.
     * So with [wired, SCO] available it picks SCO, and with two wired devices it picks the first
     * listed.
     */
    private fun headsetDevice(): AudioDeviceInfo? =
        if (Build.VERSION.SDK_INT < 31) null else audioManager.availableCommunicationDevices
            .filter { isHeadset(it.type) }
            // Bluetooth beats wired.
            .minByOrNull { if (it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET) 0 else 1 }

    /**
     * Registered in start() with the main handler, so these callbacks run on the main thread. Both
     * methods return early unless a headset type is involved, so plugging in other outputs never
     * changes the route.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
            if (added.none { isHeadset(it.type) }) return
            // Cleared even on a video call. A newly connected headset takes the audio from the
            // speaker, and applyRoute() then selects it.
            speakerWanted = false      // headset up: speaker toggle must stop overriding it
            applyRoute()
        }
        // If one of two headsets is removed, a headset is still present, so speakerWanted is left
        // alone and applyRoute() moves audio to the remaining headset.
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
            if (removed.none { isHeadset(it.type) }) return
            // Last headset gone: video goes back to the speaker, voice to the earpiece.
            if (headsetDevice() == null && legacyHeadset() == null) speakerWanted = wantVideo
            applyRoute()
        }
    }
    /**
     * Pre-API-31 headset detection among output devices. It returns a label rather than a device:
     * "Bluetooth" is preferred whenever an SCO output exists, and any other headset type gives
     * "Wired headset". On API 31+ it is always null.
     */
    private fun legacyHeadset(): String? =
        if (Build.VERSION.SDK_INT >= 31) null else
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).let { devs ->
                when {
                    devs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } -> "Bluetooth"
                    devs.any { isHeadset(it.type) } -> "Wired headset"
                    else -> null
                }
            }
    // Chat DataChannel. Lives on the peer connection; everything goes through chatSend (queues
    // while the channel isn't open yet).
    private var chatChannel: DataChannel? = null
    /**
     * Serialized {t,p} JSON strings waiting for the chat channel to open. All access is under
     * synchronized(chatQueue), because chatSend and flushChat can run on different threads.
     */
    private val chatQueue = mutableListOf<String>()

    /**
     * Volatile: the UI writes it through setChatOpen, and the DataChannel observer thread reads it
     * to decide between sending "seen" now and queueing the id in unseen.
     */
    @Volatile internal var chatOpen = false
    /** Host chat: message ids landed while the drawer was shut; seen events go out only on open. */
    internal val unseen = mutableListOf<String>()

    // UI
    var onState: ((CallUiState) -> Unit)? = null
    /**
     * Replaced as a whole by setState; other members read the current value directly. Its steps
     * list must contain every Step that step(), stepState() and stepLabel() look up.
     */
    internal var state = CallUiState()
    /**
     * Both renderers are set by attachRenderers and released in stop(). Tracks created before or
     * after attachment are wired to them wherever they exist.
     */
    private var localRenderer: TextureViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null

    // engine internals
    private var factory: PeerConnectionFactory? = null
    /**
     * Set only at the end of makePeerConnection, after the tracks and the optional chat channel
     * are added. Closed and disposed in stop().
     */
    private var pc: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var localVideo: VideoTrack? = null
    /**
     * The camera capturer and its texture helper exist only on video calls with a camera. The
     * screen-share code stops and restarts this capturer.
     */
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    /** Live video sender (null when the call has no local video) — used to swap camera ↔ screen. */
    private var videoSender: RtpSender? = null
    /**
     * The three screen-share objects are non-null only while sharing. screenCapturer serves as the
     * "already sharing" flag in startScreenShare and stopScreenShare.
     */
    private var screenCapturer: ScreenCapturerAndroid? = null
    private var screenHelper: SurfaceTextureHelper? = null
    private var screenTrack: VideoTrack? = null
    /**
     * The four jobs are cancelled together at the start of stop(), so no polling, stats or
     * restarts run against a disposed connection.
     */
    private var pollJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * Room code from start(). It is used for every signaling call and for the end-of-call report
     * in stop().
     */
    private var code = ""
    private var myPeer = ""               // my device id in the room
    internal var remotePeer: String? = null
    private var hostKey: String? = null   // non-null = host mode: this launch's guest session key
    internal var myName = ""              // name sent with our chat messages
    /** Set when nobody answered; read by stop() for the call status. */
    internal var noAnswer = false
    /**
     * Shared between watchPairs and onLinkLost. Together they allow at most 2 fresh ICE tries
     * before the first connection; after that, a FAILED link ends the setup.
     */
    private var setupRestarts = 0   // fresh tries without ever connecting
    private var linkJob: Job? = null     // connection/quality telemetry while the call lives
    /**
     * Job for the candidate-pair checks that run every 2 seconds during setup; it stops once the
     * call connects.
     */
    private var pairsJob: Job? = null    // candidate-pair diagnostics during setup
    // previous-sample values for rate and loss deltas
    private var lastAt = 0L; private var lastIn = 0L; private var lastOut = 0L
    private var lastRecv = 0L; private var lastLost = 0L
    /**
     * Video calls default to the speaker. The device callback also uses it to return to the
     * speaker after the last headset is unplugged.
     */
    private var wantVideo = false
    private var muted = false
    private var proximityWakeLock: PowerManager.WakeLock? = null
    /**
     * Remote candidates that arrived before a remote description was set. drainIce hands them to
     * the connection once onOffer or onAnswer has set one.
     */
    private var pendingRemoteIce = mutableListOf<IceCandidate>()

    // ────────────────────────────────────────────────────────────────────── entry points

    fun attachRenderers(local: TextureViewRenderer, remote: SurfaceViewRenderer) {
        // Both renderers must share the engine's EGL context, because the capture helpers and
        // codec factories use the same context.
        local.init(eglBase.eglBaseContext)
        // Mirrored from the start because setupLocalMedia picks the front camera when one exists.
        // switchCamera and stopScreenShare update the mirror later.
        local.setMirror(true)
        remote.init(eglBase.eglBaseContext, null)
        remote.setEnableHardwareScaler(true)
        localRenderer = local
        remoteRenderer = remote
        // If the local track already exists, attach it now.
        localVideo?.addSink(local)
    }

    /** Open the media engine and join the signaling room.
     *  @param hostKey non-null = host mode; the peer connection then also carries the chat channel. */
    fun start(code: String, myPeer: String, name: String, ice: List<IceServer>, video: Boolean, hostKey: String? = null) {
        // Everything is stored before any async work begins: the poll loop, send() and stop() read
        // code, myPeer and hostKey from these fields.
        this.code = code
        this.myPeer = myPeer
        this.wantVideo = video
        this.hostKey = hostKey
        myName = name
        // A non-null hostKey marks the UI as the guest-link flavour of the call.
        setState { it.copy(connecting = true, guest = hostKey != null) }
        // Captured before the mode and speaker are changed, so stop() can put the phone back
        // exactly as it was.
        previousAudioMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        // Route playback through the voice path for the call.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Speaker only for video calls with no headset on either API path. A video call with
        // Bluetooth connected starts on the headset; a voice call starts on the earpiece.
        setSpeakerOn(video && headsetDevice() == null && legacyHeadset() == null)
        audioManager.registerAudioDeviceCallback(deviceCallback, main)   // route re-apply on plug/bond
        deviceCallbackOn = true
        // The proximity lock, when taken, is released in stop().
        if (!video) acquireProximityLock()   // voice calls only: screen off on ear (video keeps the screen on)
        // The order matters. setupLocalMedia returns without tracks if there is no factory,
        // makePeerConnection dereferences the factory with !!, and it attaches the tracks, so they
        // must exist first.
        ensureFactory()
        setupLocalMedia(video)
        makePeerConnection(ice)
        mark("start (video=$video)")
        step(Step.SIGNAL, StepState.RUN, "joining room ${code.take(4)}…")
        // Shows where the relay is allocated: the first "turn:" URL, without its scheme and query.
        // "turn:host:3478?transport=udp" shows as "host:3478". Without any TURN URL it says STUN.
        step(Step.PATHS, StepState.RUN,
            "allocating relay on ${ice.flatMap { it.urls }.firstOrNull { u -> u.startsWith("turn:") }?.substringAfter("turn:")?.substringBefore('?') ?: "STUN"}")

        // Joining runs on IO so start() returns at once. The UI learns the outcome only through
        // state changes.
        scope.launch(Dispatchers.IO) {
            try {
                // The join is wrapped in retryOnNetwork with a 10_000 argument. The returned
                // cursor and member list seed everything below.
                val res = retryOnNetwork(10_000) { startJoinCall(code, myPeer, name, hostKey, this@CallEngine) }
                mark("joined room, ${res.members.size} member(s)")
                val cursor = res.cursor
                step(Step.SIGNAL, StepState.OK, "room ${code.take(4)}… · ${elapsed()} ms")
                // A member other than me is already present, so someone is waiting: this side
                // answers a caller instead of reaching out.
                val callerWaiting = res.members.any { it.peer != myPeer }
                // Detail and label come from three cases: host mode waits for a guest, an existing
                // member is the "Caller", and otherwise the log shows "Their device". meet() later
                // reads the "Caller" label to choose its wording.
                step(Step.PEER, StepState.RUN,
                    if (hostKey != null) "waiting for your guest to open the link…"
                    else if (callerWaiting) "caller on the line" else "reaching their phone…",
                    if (hostKey != null) "Guest" else if (callerWaiting) "Caller" else "Their device")
                setState { it.copy(status = CallStatus.RINGING) }
                // Only the first other member is met here. meet() ignores any later arrivals.
                res.members.firstOrNull { it.peer != myPeer }?.let { meet(it.peer, ice) }

                // The poll loop gets the join cursor in a mutable LongRef box, plus the same ICE
                // list, so that later peers can be met with the same servers.
                pollJob = scope.launch(Dispatchers.IO) {
                    startPollLoop(code, myPeer, Ref.LongRef().also { it.element = cursor }, hostKey, this@CallEngine, ice)
                }
            } catch (_: Exception) {
                step(Step.SIGNAL, StepState.FAIL, "server unreachable")
                setState { it.copy(status = CallStatus.FAILED, connecting = false) }
            }
        }
    }

    /** Host only: let a waiting guest in or turn them away. */
    fun admit(peer: String, yes: Boolean) {
        // Only the knock of the peer being decided leaves the list.
        setState { st -> st.copy(knocks = st.knocks.filter { it.peer != peer }) }
        // The knock is removed from the list before the server call, whatever the choice. If
        // Signal.admit throws, this is only logged, and the knock does not come back.
        mark(if (yes) "admitting guest" else "turning a guest away")
        scope.launch(Dispatchers.IO) { try { Signal.admit(code, myPeer, peer, yes) } catch (e: Exception) { mark("admit failed: $e") } }
    }

    // ────────────────────────────────────────────────────────────── session choreography

    /** A peer showed up in the room. One-peer rule: the first comer wins, the rest are ignored. */
    internal fun meet(peer: String, ice: List<IceServer>) {
        // Ignores our own id and every peer after the first one.
        if (remotePeer != null || peer == myPeer) return
        remotePeer = peer
        // The offerer comes from a plain String comparison. With myPeer "b7" and peer "a9", "b7" >
        // "a9", so this side offers; the other side gets the reverse result and waits. Both can
        // never offer at once.
        mark("peer in the room (${if (myPeer > peer) "I offer" else "they offer"})")
        setState { it.copy(peerPresent = true) }
        // "Caller" was set by start() when the other side was already in the room.
        step(Step.PEER, StepState.OK, if (stepLabel(Step.PEER) == "Caller") "on the line" else "answered")
        step(Step.HANDSHAKE, StepState.RUN, if (myPeer > peer) "sending offer →" else "waiting for their offer…")
        // pc is normally built in start(); this fallback builds one if none exists yet.
        val conn = pc ?: makePeerConnection(ice)
        if (myPeer > peer) offer(conn)   // deterministic offerer — no glare
    }

    /**
     * "ring" and "decline" are handled before the sender check, because they arrive before any
     * peer has been met.
     */
    internal fun handleSignal(m: Signal.SignalMsg, ice: List<IceServer>) {
        if (m.type == "ring") {          // callee-to-be: the phone is ringing over there
            if (remotePeer == null) {
                setState { it.copy(peerRinging = true) }
                step(Step.PEER, StepState.RUN, "ringing on their phone")
            }
            return
        }
        if (m.type == "decline") {       // the other phone's Decline was tapped
            // A decline counts only while nobody has been met. Once a peer is connected, a decline
            // message is ignored.
            if (remotePeer == null) setState { it.copy(declined = true, status = CallStatus.ENDED, connecting = false) }
            return
        }
        val from = m.from
        // Any message from a non-self sender can introduce the peer, not only a presence event
        // from the poll loop.
        if (remotePeer == null && from != myPeer) meet(from, ice)
        // After meet(), only the chosen peer's messages get through; a third device is dropped
        // silently.
        if (from != remotePeer) return
        // Offer, answer, ICE and state messages all need a payload. Without one the message is
        // ignored.
        val p = m.payload ?: return
        when (m.type) {
            "offer" -> onOffer(p)
            "answer" -> onAnswer(p)
            "ice" -> onIce(p)
            "state" -> when (p.optString("event")) {
                "leave" -> setState { it.copy(status = CallStatus.ENDED, connecting = false) }
                "ice-restart" -> if (myPeer > from) pc?.let { restartIce(it) }   // you re-offer
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────── WebRTC internals

    private fun ensureFactory() {
        // Idempotent: a second call keeps the existing factory and does not initialize the library
        // again.
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appCtx).createInitializationOptions()
        )
        // The hardware echo canceller and noise suppressor are turned off in the audio device
        // module.
        val adm: AudioDeviceModule = JavaAudioDeviceModule.builder(appCtx)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    private fun setupLocalMedia(video: Boolean) {
        // Without a factory there are no local tracks at all, so ensureFactory() must run first.
        val f = factory ?: return
        val audioSource = f.createAudioSource(MediaConstraints().apply {
            // Each listed constraint key is added as mandatory with the value "true" on the audio
            // source.
            listOf("googEchoCancellation", "googAutoGainControl", "googNoiseSuppression", "googHighpassFilter")
                .forEach { mandatory.add(MediaConstraints.KeyValuePair(it, "true")) }
        })
        // Random track ids keep tracks from successive calls distinct.
        localAudio = f.createAudioTrack("leon-audio-${UUID.randomUUID()}", audioSource)

        if (video) {
            val enum = Camera2Enumerator(appCtx)
            // Front camera first, then any camera. With no camera at all it returns with audio
            // only: localVideo stays null, so no video sender is created and screen share is
            // unavailable.
            val deviceName = enum.deviceNames.firstOrNull { enum.isFrontFacing(it) } ?: enum.deviceNames.firstOrNull() ?: return
            val cap = enum.createCapturer(deviceName, null)
            surfaceHelper = SurfaceTextureHelper.create("capture", eglBase.eglBaseContext)
            val videoSource = f.createVideoSource(false)
            cap.initialize(surfaceHelper, appCtx, videoSource.capturerObserver)
            // 1280×720 at 30 fps. stopScreenShare restarts the capture with the same values.
            cap.startCapture(1280, 720, 30)
            capturer = cap
            localVideo = f.createVideoTrack("leon-video-${UUID.randomUUID()}", videoSource)
            // Renderers may already be attached if attachRenderers ran before start(); otherwise
            // attachRenderers adds the sink later.
            localVideo?.let { track -> localRenderer?.let { track.addSink(it) } }
        }
    }

    /**
     * Builds the connection from the IceServer list and attaches the existing local tracks. A host
     * also gets the chat channel here. Requires ensureFactory() and setupLocalMedia() to have run.
     */
    private fun makePeerConnection(ice: List<IceServer>): PeerConnection {
        val f = factory!!
        val servers = ice.map { server -> PeerConnection.IceServer.builder(server.urls).apply {
            // Username and credential are set only when present, so STUN-only entries carry no
            // credentials.
            server.username?.let { setUsername(it) }
            server.credential?.let { setPassword(it) }
        }.createIceServer() }
        val rtc = PeerConnection.RTCConfiguration(servers).apply {
            // Unified Plan gives transceivers and onTrack callbacks. One pre-gathered candidate,
            // continual gathering and presumeWritableWhenFullyRelayed are set for faster setup and
            // network changes.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceCandidatePoolSize = 1
            presumeWritableWhenFullyRelayed = true
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // Observer callbacks come on a WebRTC thread, not the main thread. Every UI effect
        // therefore goes through setState or step.
        val conn = f.createPeerConnection(rtc, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                // A candidate gathered before a remote peer is known is not sent, and it is not
                // buffered.
                val to = remotePeer ?: return
                val p = JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
                mark("local candidate ${candType(c.sdp)}")
                // candType gives "type/protocol". A line whose third token is UDP and whose token
                // after "typ" is relay becomes "relay/udp", and the type kept here is "relay".
                val type = candType(c.sdp).substringBefore('/')
                // localTypes is a LinkedHashMap, so the summary keeps first-seen order. Two host
                // candidates followed by one srflx read "2×host · STUN".
                val summary = synchronized(localTypes) {
                    localTypes[type] = (localTypes[type] ?: 0) + 1
                    localTypes.entries.joinToString(" · ") { (t, n) ->
                        val name = when (t) { "srflx" -> "STUN"; "relay" -> "TURN"; "prflx" -> "peer-reflexive"; else -> t }
                        if (n > 1) "$n×$name" else name
                    }
                }
                // A relay candidate settles the paths step at once.
                step(Step.PATHS, if (type == "relay" || stepState(Step.PATHS) == StepState.OK) StepState.OK else StepState.RUN, summary)
                send("ice", to, p)
            }
            override fun onTrack(transceiver: RtpTransceiver) {
                // Only video tracks need a sink. Audio plays through the audio device module.
                // remoteJoined is set for any track kind.
                val track = transceiver.receiver.track()
                if (track is VideoTrack) remoteRenderer?.let { track.addSink(it) }
                setState { it.copy(remoteJoined = true) }
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                mark("connection $newState")
                when (newState) {
                    // The peer connection as a whole reached CONNECTED, which means ICE and DTLS
                    // are both done.
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        mark("CONNECTED")
                        logPath()
                        step(Step.ROUTE, StepState.OK)
                        step(Step.CRYPTO, StepState.OK, "keys agreed · ${elapsed()} ms", force = true)
                        if (stepState(Step.MEDIA) != StepState.OK) step(Step.MEDIA, StepState.RUN, "waiting for first packets…")
                        // watchLink() returns at once if its job is already running, so repeated
                        // CONNECTED events start no second loop.
                        watchLink()
                        reconnectJob?.cancel(); reconnectJob = null
                        // connectedAt is kept from the first connection (?:), so after reconnects
                        // the call duration in stop() still counts from the first connect.
                        setState { it.copy(status = CallStatus.CONNECTED, connecting = false, reconnecting = false,
                            connectedAt = it.connectedAt ?: System.currentTimeMillis()) }
                    }
                    // DISCONNECTED may recover by itself, so no restart is requested at once.
                    // FAILED asks for an ICE restart immediately.
                    PeerConnection.PeerConnectionState.DISCONNECTED -> onLinkLost(repair = false)
                    PeerConnection.PeerConnectionState.FAILED -> onLinkLost(repair = true)
                    PeerConnection.PeerConnectionState.CLOSED -> setState { it.copy(status = CallStatus.ENDED, connecting = false) }
                    else -> {}
                }
            }
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                mark("ice $newState (remote candidates: $remoteIceCount)")
                when (newState) {
                    PeerConnection.IceConnectionState.CHECKING -> {
                        // Forced while reconnecting, so a route step left at OK goes back to RUN
                        // during re-routing.
                        step(Step.ROUTE, StepState.RUN, "probing paths…", force = state.reconnecting)
                        // Starts the candidate-pair check loop, which does nothing if it is
                        // already running.
                        watchPairs()
                    }
                    PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                        step(Step.ROUTE, StepState.OK, force = true); logPath()
                        // The DTLS step is shown only during the first setup. After that,
                        // connectedAt is set and reconnects skip it.
                        if (state.connectedAt == null) step(Step.CRYPTO, StepState.RUN, "DTLS handshake…")
                    }
                    else -> {}
                }
            }
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) { mark("gathering $newState") }
            override fun onDataChannel(dc: DataChannel) {}   // the chat channel is negotiated, never announced
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        })!!
        // Audio and video share one stream id built from our peer id.
        val stream = listOf("leon-${myPeer}")
        conn.addTrack(localAudio, stream)
        // videoSender exists only when a local video track was made. startScreenShare needs it.
        localVideo?.let { videoSender = conn.addTrack(it, stream) }
        // Host: open "chat" as a NEGOTIATED channel (id 7, both sides create it independently).
        if (hostKey != null) openChat(conn)
        // pc is assigned only after tracks and the chat channel are in place, so other code never
        // sees a half-built connection.
        pc = conn
        return conn
    }

    /**
     * The chat channel lives on the peer connection and is created only in host mode. Incoming
     * JSON {t,p} messages update state.chat.
     */
    private fun openChat(conn: PeerConnection) {
        // Negotiated channels are never announced through onDataChannel. Both sides must create
        // "chat" with the same id themselves.
        val dc = conn.createDataChannel("chat", DataChannel.Init().apply {
            negotiated = true; id = 7
        }) ?: return
        chatChannel = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onStateChange() {
                // Queued messages go out as soon as the channel reports OPEN.
                if (dc.state() == DataChannel.State.OPEN) { mark("chat channel open"); flushChat() }
            }
            override fun onMessage(buf: DataChannel.Buffer) {
                // Reads the remaining bytes of the buffer and decodes them as UTF-8 before JSON
                // parsing.
                val text = ByteArray(buf.data.remaining()).also { buf.data.get(it) }.toString(Charsets.UTF_8)
                try {
                    val o = JSONObject(text)
                    when (o.optString("t")) {
                        "chat" -> {
                            // A chat message without "p", or with an empty id, is dropped. The id
                            // is needed for the "seen" receipts.
                            val pp = o.optJSONObject("p") ?: return
                            val cm = ChatLine(pp.optString("id"), false, pp.optString("name"), pp.optString("text"), System.currentTimeMillis())
                            if (cm.id.isEmpty()) return
                            mark("chat in (${cm.text.length} chars)")   // never the message content
                            // With the drawer open, a receipt goes back at once. With it shut, the
                            // id waits in unseen until setChatOpen(true).
                            if (chatOpen) chatSend("seen", JSONObject().put("kind", "seen").put("id", cm.id))
                            else synchronized(unseen) { unseen.add(cm.id) }
                            // Unread count: with the drawer open it stays 0; with it shut and 2
                            // unread, this message makes it 3.
                            setState { it.copy(chat = it.chat + cm, chatUnread = if (chatOpen) 0 else it.chatUnread + 1) }
                        }
                        "seen" -> {   // the other side opened its drawer → our last message reads ✓✓
                            // Only our latest own message is marked seen. With no own message in
                            // the log, state is returned unchanged.
                            setState { st ->
                                val lastMine = st.chat.lastOrNull { it.mine } ?: return@setState st
                                st.copy(chat = st.chat.map {
                                    if (it.id == lastMine.id) it.copy(status = "seen") else it })
                            }
                        }
                    }
                } catch (e: Exception) { mark("chat recv decode failed") }
            }
            override fun onBufferedAmountChange(previousAmount: Long) {}
        })
    }

    /** Send {t,p} down the channel, queueing until it opens. */
    @Throws(JSONException::class)
    internal fun chatSend(t: String, p: JSONObject) {
        // The message envelope is {"t": type, "p": payload}. openChat's onMessage switches on "t".
        val msg = JSONObject().put("t", t).put("p", p).toString()
        val ch = chatChannel
        if (ch != null && ch.state() == DataChannel.State.OPEN) {
            // On a send failure the message falls through to the queue instead of being lost.
            try { ch.send(DataChannel.Buffer(ByteBuffer.wrap(msg.toByteArray()), false)); return } catch (e: Exception) { }
        }
        synchronized(chatQueue) { chatQueue.add(msg) }
    }
    internal fun flushChat() {
        val ch = chatChannel ?: return
        // Takes a snapshot and clears the queue under the lock, then sends outside it. Messages
        // queued during the send wait for the next flush.
        val pending = synchronized(chatQueue) { chatQueue.toList().also { chatQueue.clear() } }
        // A message that fails here is dropped; it is not queued again.
        pending.forEach { try { ch.send(DataChannel.Buffer(ByteBuffer.wrap(it.toByteArray()), false)) } catch (e: Exception) { } }
    }

    /** Host: send a message to the guest and echo it into our own log. */
    fun sendChat(text: String) {
        // Trimmed and capped at 1000 characters. Blank text, or any call outside host mode, sends
        // nothing.
        val clean = text.trim().take(1000)
        if (clean.isEmpty() || hostKey == null) return
        // A 10-character hex id: the first 10 of the UUID's 32 hex digits once the dashes are
        // removed.
        val id = UUID.randomUUID().toString().replace("-", "").take(10)
        // Echoed into our own log as mine=true before sending, so the line shows even while the
        // channel is still queueing.
        setState { it.copy(chat = it.chat + ChatLine(id, true, myName, clean, System.currentTimeMillis())) }
        chatSend("chat", JSONObject().put("id", id).put("name", myName).put("text", clean))
    }

    /** Host: chat drawer toggled. Opening flushes queued seen events + turns unread off. */
    fun setChatOpen(open: Boolean) {
        // Closing only updates the flag. Opening also clears the unread count and sends receipts
        // for everything that arrived while the drawer was shut.
        chatOpen = open
        if (!open) return
        setState { it.copy(chatUnread = 0) }
        // Snapshot-and-clear under the lock, the same pattern as flushChat.
        val seen = synchronized(unseen) { unseen.toList().also { unseen.clear() } }
        seen.forEach { chatSend("seen", JSONObject().put("kind", "seen").put("id", it)) }
    }

    private fun watchPairs() {   // candidate-pair stats every 2 s during setup, for up to 24 s
        // A single loop at a time: repeated CHECKING events do not stack jobs.
        if (pairsJob?.isActive == true) return
        pairsJob = scope.launch {
            var ticks = 0
            // 12 ticks × 2 s gives at most 24 s. The loop ends earlier once connected, or when pc
            // is gone.
            while (ticks < 12) {
                delay(2000)
                if (state.connectedAt != null) break
                val conn = pc ?: break
                // getStats answers later, after ticks++ has run, so the callback checks this
                // captured value.
                val ticksSnap = ticks
                conn.getStats { report ->
                    try {
                        val pairs = report.statsMap.values.filter { it.type == "candidate-pair" }
                        val anyOk = pairs.any { it.members["state"] == "succeeded" }
                        if (stepState(Step.ROUTE) == StepState.RUN)
                            step(Step.ROUTE, StepState.RUN,
                                "${pairs.size} path pairs · ${pairs.count { ((it.members["responsesReceived"] as? Number)?.toLong() ?: 0L) > 0 }} answered")
                        // No succeeded pair after 8 s: ask for a fresh try.
                        if (ticksSnap == 3 && !anyOk && state.connectedAt == null && setupRestarts < 2) {
                            // Tick 3 is the fourth sample, about 8 s after CHECKING (samples at 2,
                            // 4, 6, 8 s). The retry counter is shared with onLinkLost, so both
                            // together allow two fresh tries.
                            setupRestarts++
                            mark("no path after 8 s — fresh try $setupRestarts now")
                            step(Step.ROUTE, StepState.RUN, "no answer in 8 s — retry $setupRestarts")
                            // Posted to the main thread instead of restarting ICE from inside the
                            // stats callback.
                            main.post { askRestart(conn) }
                        }
                        // One token per pair, such as "host->srflx:in-progress", with "*" for the
                        // nominated pair.
                        val line = pairs.joinToString("  ") { p ->
                            val m = p.members
                            val l = report.statsMap[m["localCandidateId"]]?.members
                            val r = report.statsMap[m["remoteCandidateId"]]?.members
                            "${l?.get("candidateType")}->${r?.get("candidateType")}:${m["state"]}" +
                                if (m["nominated"] == true) "*" else ""
                        }
                        mark("pairs: $line")
                    } catch (_: Exception) {}
                }
                ticks++
            }
        }
    }

    /**
     * Reports the path of the pair that is nominated and has succeeded. A relay on either end
     * reads as "TURN relay server". relayProtocol is preferred over protocol. The RTT is turned
     * from seconds into ms: 0.042 gives " · 42 ms".
     */
    private fun logPath() {
        pc?.getStats { report ->
            try {
                val nominated = report.statsMap.values.firstOrNull {
                    it.type == "candidate-pair" && it.members["nominated"] == true && it.members["state"] == "succeeded"
                } ?: return@getStats
                val m = nominated.members
                val local = report.statsMap[m["localCandidateId"]]?.members
                val remote = report.statsMap[m["remoteCandidateId"]]?.members
                val localType = local?.get("candidateType")
                val remoteType = remote?.get("candidateType")
                val proto = local?.get("relayProtocol") ?: local?.get("protocol")
                mark("path: local=$localType/${local?.get("protocol")} remote=$remoteType rtt=${m["currentRoundTripTime"]}")
                val relayed = localType == "relay" || remoteType == "relay"
                val tail = proto?.toString() ?: "udp"
                val rtt = (m["currentRoundTripTime"] as? Number)?.let { " · ${(it.toDouble() * 1000).toInt()} ms" } ?: ""
                step(Step.ROUTE, StepState.OK, "${if (relayed) "TURN relay server" else "direct WebRTC p2p"} · $tail$rtt")
            } catch (_: Exception) {}
        }
    }

    // ───────────────────────────────────────────────────────── live link telemetry (2 s)

    private fun watchLink() {
        // One loop at a time. It runs until cancelled or until pc becomes null.
        if (linkJob?.isActive == true) return
        linkJob = scope.launch {
            while (isActive) {
                val conn = pc ?: break
                conn.getStats { report ->
                    try { onLinkStats(report.statsMap) } catch (_: Exception) {}
                }
                // Samples every 500 ms until media flows, so the MEDIA step turns OK quickly.
                // After that it samples every 2 s.
                delay(if (stepState(Step.MEDIA) == StepState.OK) 2000 else 500)   // fast until bytes flow
            }
        }
    }

    /**
     * Turns one stats report into LinkInfo. It also flips MEDIA, and CRYPTO with the cipher name,
     * once the first packets arrive.
     */
    private fun onLinkStats(stats: Map<String, RTCStats>) {
        val all = stats.values
        val transport = all.firstOrNull { it.type == "transport" }
        // Prefers the transport's selected pair. If there is none, it takes the first pair that is
        // nominated and has succeeded. With neither, it returns before touching the baselines.
        val pair = (transport?.members?.get("selectedCandidatePairId") as? String)?.let { stats[it] }
            ?: all.firstOrNull { it.type == "candidate-pair" && it.members["nominated"] == true && it.members["state"] == "succeeded" }
            ?: return
        val local = stats[pair.members["localCandidateId"]]?.members
        val remote = stats[pair.members["remoteCandidateId"]]?.members
        val inbound = all.filter { it.type == "inbound-rtp" }

        fun v(map: Map<String, Any?>?, k: String) = (map?.get(k) as? Number)?.toLong() ?: 0L
        val bIn = v(pair.members, "bytesReceived")
        val bOut = v(pair.members, "bytesSent")
        val pRecv = inbound.sumOf { v(it.members, "packetsReceived") }
        val pLost = inbound.sumOf { v(it.members, "packetsLost") }

        val now = SystemClock.elapsedRealtime()
        // Clamped to at least 1 ms so the division below can never be by zero.
        val dt = (now - lastAt).coerceAtLeast(1)
        val warm = lastAt != 0L
        // Bytes × 8 / ms gives kbit/s: 60_000 bytes in 2000 ms is 480_000 / 2000 = 240 kbps. The
        // first sample gives null, and negative deltas are shown as 0.
        val kbpsIn = if (warm) (((bIn - lastIn) * 8) / dt).toInt().coerceAtLeast(0) else null
        val kbpsOut = if (warm) (((bOut - lastOut) * 8) / dt).toInt().coerceAtLeast(0) else null
        val dRecv = pRecv - lastRecv; val dLost = pLost - lastLost
        // Loss for this interval only: 190 received and 10 lost gives 10 × 100 / 200 = 5.0 %. With
        // no packets in the interval it is null.
        val loss = if (warm && dRecv + dLost > 0) dLost.coerceAtLeast(0) * 100.0 / (dRecv + dLost) else null
        lastIn = bIn; lastOut = bOut; lastAt = now; lastRecv = pRecv; lastLost = pLost

        // The first inbound video stream that reports a frame width. The frame text reads like
        // "1280×720@30", and the frame rate shows as 0 when it is missing.
        val video = inbound.firstOrNull { it.members["kind"] == "video" && it.members["frameWidth"] != null }?.members
        val frame = video?.let { "${it["frameWidth"]}×${it["frameHeight"]}@${(it["framesPerSecond"] as? Number)?.toInt() ?: 0}" }
        val relayed = local?.get("candidateType") == "relay" || remote?.get("candidateType") == "relay"
        val proto = local?.get("relayProtocol") ?: local?.get("protocol")
        // Relay and protocol are worked out the same way as in logPath. The cipher comes from the
        // transport stats when present.
        val info = LinkInfo(
            relayed, proto?.toString() ?: "udp",
            (pair.members["currentRoundTripTime"] as? Number)?.let { r -> (r.toDouble() * 1000).toInt() },
            kbpsIn, kbpsOut, frame, loss,
            transport?.members?.get("srtpCipher")?.toString()
        )
        setState { it.copy(link = info) }
        // Audio counts as flowing only once an inbound audio stream has received bytes. Video
        // counts as soon as a decoded frame size exists.
        val hasAudio = inbound.any { it.members["kind"] == "audio" && v(it.members, "bytesReceived") > 0 }
        val hasVideo = video != null
        // Runs only once: after MEDIA is OK, this block is skipped.
        if (stepState(Step.MEDIA) != StepState.OK && (hasAudio || hasVideo)) {
            step(Step.MEDIA, StepState.OK, listOfNotNull(if (hasAudio) "audio" else null, if (hasVideo) "video" else null).joinToString(" + ") + " ⇄ flowing")
            info.cipher?.let {
                // The cipher is lowercased with dashes: "AES_CM_128_HMAC_SHA1_80" becomes
                // "aes-cm-128-hmac-sha1-80".
                step(Step.CRYPTO, StepState.OK, it.lowercase().replace('_', '-'))
            }
        }
    }

    // ───────────────────────────────────────────── link loss / reconnect / phase retries

    private fun onLinkLost(repair: Boolean) {
        // Before the first connection, DISCONNECTED is ignored and FAILED gets at most two fresh
        // tries, then the call fails. After a connection, every drop starts the reconnect timer.
        val conn = pc ?: return
        if (state.connectedAt == null) {     // never connected — fresh-try twice, then give up
            if (!repair) return
            if (setupRestarts < 2) {
                setupRestarts++
                mark("setup failed, fresh try $setupRestarts")
                step(Step.ROUTE, StepState.RUN, "no route — retry $setupRestarts")
                askRestart(conn)
            } else {
                step(Step.ROUTE, StepState.FAIL, "no route found")
                setState { it.copy(status = CallStatus.FAILED, connecting = false) }
            }
            return
        }
        // While reconnecting stays true, the status is kept. CONNECTED clears reconnecting and
        // cancels reconnectJob.
        setState { it.copy(reconnecting = true) }
        step(Step.ROUTE, StepState.RUN, "link lost — re-routing…", force = true)
        if (repair) askRestart(conn)                  // terminal drop → peer gets ice-restart
        if (reconnectJob?.isActive == true) return
        // Cumulative timeline: a restart at 3 s, another at 15 s (3 + 12), and failure at 30 s (15
        // + 15) if no CONNECTED has cleared reconnecting by then.
        reconnectJob = scope.launch {                 // retry at 3 s and 15 s, give up at 30 s
            delay(3_000); if (state.reconnecting) askRestart(conn)
            delay(12_000); if (state.reconnecting) askRestart(conn)
            delay(15_000)
            if (state.reconnecting) {
                step(Step.ROUTE, StepState.FAIL, "link lost for 30 s")
                setState { it.copy(status = CallStatus.FAILED, reconnecting = false) }
            }
        }
    }

    /** The offerer (higher peer id) restarts ICE itself; the other side asks it to. */
    private fun askRestart(conn: PeerConnection) {
        // Without a met peer there is nobody to restart with. The offerer restarts at once; the
        // other side sends the "ice-restart" event, which handleSignal turns into restartIce on
        // the offerer.
        val to = remotePeer ?: return
        if (myPeer > to) restartIce(conn)
        else scope.launch(Dispatchers.IO) {
            send("state", to, JSONObject().put("event", "ice-restart"))
        }
    }

    private fun restartIce(conn: PeerConnection) {
        // restartIce() failures are swallowed, and a new offer is sent anyway.
        try { conn.restartIce() } catch (_: Exception) {}
        offer(conn)
    }

    // ───────────────────────────────────────────────────────────────────── SDP

    private fun offer(conn: PeerConnection) {
        // The tuned SDP is applied locally and also sent, so both ends hold the same Opus
        // parameters.
        conn.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(desc: SessionDescription) {
                val tuned = SessionDescription(desc.type, tuneOpus(desc.description))
                conn.setLocalDescription(SdpObserverAdapter(), tuned)
                // If no peer is known when the offer is ready, it is applied locally but not sent.
                val to = remotePeer ?: return
                send("offer", to, JSONObject().put("type", tuned.type.canonicalForm()).put("sdp", tuned.description))
                step(Step.HANDSHAKE, StepState.RUN, "offer sent → waiting for answer")
            }
        }, MediaConstraints())
    }

    /**
     * Order: the remote offer is set first, then buffered candidates are drained, then the answer
     * is built. Candidates added before a remote description would be refused.
     */
    private fun onOffer(payload: JSONObject) {
        mark("offer received")
        step(Step.HANDSHAKE, StepState.RUN, "← offer received · answering", force = true)
        val conn = pc ?: return
        // fixSdp ensures a final CRLF before tuneOpus edits the offer.
        val desc = SessionDescription(SessionDescription.Type.OFFER, tuneOpus(fixSdp(payload.optString("sdp"))))
        conn.setRemoteDescription(SdpObserverAdapter(), desc)
        drainIce(conn)
        conn.createAnswer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(answer: SessionDescription) {
                val tuned = SessionDescription(answer.type, tuneOpus(answer.description))
                conn.setLocalDescription(SdpObserverAdapter(), tuned)
                val to = remotePeer ?: return
                send("answer", to, JSONObject().put("type", tuned.type.canonicalForm()).put("sdp", tuned.description))
                step(Step.HANDSHAKE, StepState.OK, "offer ⇄ answer · ${codecs(tuned.description)}")
            }
        }, MediaConstraints())
    }

    /**
     * The handshake step is marked OK as soon as the answer arrives, before setRemoteDescription
     * completes. The codec names come from the received answer.
     */
    private fun onAnswer(payload: JSONObject) {
        mark("answer received")
        val conn = pc ?: return
        val desc = SessionDescription(SessionDescription.Type.ANSWER, tuneOpus(fixSdp(payload.optString("sdp"))))
        step(Step.HANDSHAKE, StepState.OK, "offer ⇄ answer · ${codecs(desc.description)}", force = true)
        conn.setRemoteDescription(SdpObserverAdapter(), desc)
        drainIce(conn)
    }

    /** First codec of the given media kind in an SDP. */
    private fun firstCodec(sdp: String, kind: String): String? {
        // The first payload type on the m-line picks the codec. "m=audio 9 UDP/TLS/RTP/SAVPF 111
        // 63" gives 111, and "a=rtpmap:111 opus/48000/2" then gives "opus".
        val mline = Regex("m=$kind \\d+ \\S+ (\\d+)").find(sdp) ?: return null
        val pt = mline.groupValues[1]
        return Regex("a=rtpmap:$pt ([A-Za-z0-9-]+)/").find(sdp)?.groupValues?.get(1)?.lowercase()
    }
    private fun codecs(sdp: String): String {
        val a = firstCodec(sdp, "audio")
        val v = firstCodec(sdp, "video")
        // Joins the codecs found, like "opus + vp8". If neither kind is present it returns "sdp".
        return listOfNotNull(a, v).joinToString(" + ").ifEmpty { "sdp" }
    }

    /**
     * The token after "typ" is the candidate type, and the third token is the transport protocol.
     * A missing part shows as "?", so a malformed line gives "?/?".
     */
    private fun candType(sdp: String): String {
        val parts = sdp.split(' ')
        val i = parts.indexOf("typ")
        val t = if (i >= 0 && i + 1 < parts.size) parts[i + 1] else "?"
        return "$t/${parts.getOrNull(2)?.lowercase() ?: "?"}"
    }

    /**
     * Each message gets its own IO coroutine, so messages can arrive out of order. There are up to
     * six tries, and after each failed try the wait doubles: 300, 600, 1200, 2400, then 3000 ms.
     */
    private fun send(type: String, to: String, payload: JSONObject) {
        scope.launch(Dispatchers.IO) {
            // Up to 6 tries with 300 ms → ≤3 s backoff.
            var delayMs = 300L
            repeat(6) { i ->
                try {
                    Signal.signal(code, myPeer, to, type, payload)
                    // Successful ICE sends are not logged, because candidates are logged when
                    // gathered.
                    if (type != "ice") mark("$type sent")
                    if (i > 0) mark("$type sent on try ${i + 1}")
                    return@launch
                } catch (e: Exception) {
                    mark("$type send failed (try ${i + 1}): ${e.javaClass.simpleName}")
                    // If the scope was cancelled, for example by stop(), the retries end.
                    if (!isActive) return@launch
                }
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(3_000L)
            }
        }
    }
    /**
     * Counts remote candidates for the ICE-state log lines only.
     */
    private var remoteIceCount = 0
    /**
     * Guarded by synchronized(localTypes) in onIceCandidate.
     */
    private val localTypes = linkedMapOf<String, Int>()   // local candidate type counts for the paths step

    private fun onIce(payload: JSONObject) {
        remoteIceCount++
        val cand = payload.optString("candidate")
        mark("remote candidate ${candType(cand)}")
        val ic = IceCandidate(payload.optString("sdpMid"), payload.optInt("sdpMLineIndex"), payload.optString("candidate"))
        // Added at once when a remote description exists. Otherwise, or with no pc, it is buffered
        // until drainIce.
        pc?.takeIf { it.remoteDescription != null }?.addIceCandidate(ic) ?: pendingRemoteIce.add(ic)
    }
    /**
     * Replays the buffer in arrival order, then starts a fresh list.
     */
    private fun drainIce(conn: PeerConnection) {
        pendingRemoteIce.forEach { conn.addIceCandidate(it) }
        pendingRemoteIce = mutableListOf()
    }

    /**
     * Adds a missing trailing CRLF. An empty SDP stays empty.
     */
    private fun fixSdp(sdp: String): String = if (sdp.isNotEmpty() && !sdp.endsWith("\r\n")) sdp + "\r\n" else sdp

    private fun tuneOpus(sdp: String): String = tuneOpusSdp(sdp)

    // ─────────────────────────────────────────────────────────────────── controls

    fun setSpeakerOn(value: Boolean) {
        // speakerWanted is the input that applyRoute() acts on. The device callback also changes
        // it when headsets come and go.
        speakerWanted = value
        applyRoute()
    }

    /** Single source of truth for output routing. */
    private fun applyRoute() {
        // API 31+: speaker if wanted, otherwise the best headset, otherwise the earpiece. If none
        // is found the device is cleared. Below 31, it switches between Bluetooth SCO and the
        // speakerphone flag, never both at once.
        var label: String? = null
        if (Build.VERSION.SDK_INT >= 31) {
            val devs = audioManager.availableCommunicationDevices
            // headset wins whenever present and NOT explicitly asked to be speakerphone
            val target = if (!speakerWanted) headsetDevice() else null
            val dev = if (speakerWanted) devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                else target ?: devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            val ok = dev?.let { try { audioManager.setCommunicationDevice(it) } catch (_: Exception) { false } } ?: false
            // If no matching device exists, the platform chooses the route.
            if (dev == null) try { audioManager.clearCommunicationDevice() } catch (_: Exception) {}
            // Label only a headset that was actually selected.
            label = if (ok && target != null) routeLabel(target.type) else null
        } else {
            // On older releases the label also drives the routing: "Bluetooth" starts SCO, and
            // anything else stops SCO and applies the speaker flag.
            label = if (speakerWanted) null else legacyHeadset()
            if (label == "Bluetooth") {
                audioManager.isSpeakerphoneOn = false   // route one path at a time
                if (!scoStarted) try { audioManager.startBluetoothSco(); scoStarted = true } catch (_: Exception) {}
                audioManager.isBluetoothScoOn = true
            } else {
                if (scoStarted) try { audioManager.stopBluetoothSco() } catch (_: Exception) {}
                scoStarted = false
                audioManager.isBluetoothScoOn = false
                audioManager.isSpeakerphoneOn = speakerWanted
            }
        }
        Log.i("LeonCall", "route: speaker=$speakerWanted headset=$label")
        setState { it.copy(speakerOn = speakerWanted, headset = label) }
        refreshRoutes()   // keep the picker's selection honest after device plug/unplug
    }
    /**
     * True only while this engine has started Bluetooth SCO. It is stopped again on a
     * non-Bluetooth route and in stop().
     */
    private var scoStarted = false

    /** Snapshot the platform's output devices into state for the picker sheet. */
    fun refreshRoutes() {
        // Fills the picker list and marks the current route by the platform's active communication
        // device, not by speakerWanted.
        if (Build.VERSION.SDK_INT < 31) {
            // Below API 31 there is no communication-device list to offer.
            setState { it.copy(routes = emptyList()) }
            return
        }
        val devs = audioManager.availableCommunicationDevices
        val routes = devs.map {
            AudioRoute(it, routeLabel(it.type),
                it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        }
        // A null device leaves currentRoute null.
        val device = audioManager.communicationDevice
        setState { it.copy(routes = routes, currentRoute = device?.let { d -> routeLabel(d.type) }) }
    }

    /**
     * On API 31+ with a concrete device it selects that device directly; otherwise it only toggles
     * the speakerphone flag. The route list is refreshed afterwards.
     */
    fun selectRoute(route: AudioRoute) {
        if (Build.VERSION.SDK_INT >= 31 && route.device != null) audioManager.setCommunicationDevice(route.device)
        else audioManager.isSpeakerphoneOn = route.isSpeaker
        setState { it.copy(speakerOn = route.isSpeaker) }
        refreshRoutes()
    }

    /**
     * Muting disables the local track. The sender stays attached, so unmuting needs no
     * renegotiation.
     */
    fun setMuted(value: Boolean) {
        muted = value
        localAudio?.setEnabled(!value)
        setState { it.copy(muted = value) }
    }

    /**
     * Disables the camera track without stopping capture or removing the sender.
     */
    fun setCameraEnabled(value: Boolean) {
        localVideo?.setEnabled(value)
        setState { it.copy(cameraOn = value) }
    }

    /**
     * Does nothing on calls without a camera capturer.
     */
    fun switchCamera() {
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFront: Boolean) {
                localRenderer?.setMirror(isFront)   // front mirrors, rear doesn't
                setState { it.copy(frontCamera = isFront) }
            }
            override fun onCameraSwitchError(error: String) {}
        })
    }

    /** Swap the outgoing camera track for a screen-capture track. [RtpSender.setTrack] re-points
     *  the existing video sender without renegotiation. */
    fun startScreenShare(permissionData: Intent, width: Int, height: Int) {
        // All three guards return quietly: no factory, no video sender (voice call), or a share
        // already running.
        val f = factory ?: return
        val sender = videoSender ?: return              // voice-only call: nowhere to put the track
        if (screenCapturer != null) return              // already sharing
        // The system's Stop control ends the projection, and the cleanup runs on the main thread.
        val cap = ScreenCapturerAndroid(permissionData, object : MediaProjection.Callback() {
            override fun onStop() { main.post { stopScreenShare() } }   // system Stop button
        })
        val helper = SurfaceTextureHelper.create("screen", eglBase.eglBaseContext)
        // The true flag marks this source as a screencast.
        val source = f.createVideoSource(true)          // isScreencast
        cap.initialize(helper, appCtx, source.capturerObserver)
        // 15 fps. If capture cannot start, the helper is freed; screenCapturer stays null, so the
        // engine is not left in a sharing state.
        try { cap.startCapture(width, height, 15) } catch (_: Exception) {
            helper.dispose(); return                    // capture could not start
        }
        val track = f.createVideoTrack("leon-screen-${UUID.randomUUID()}", source)
        // Stop the camera while the screen is being captured.
        try { capturer?.stopCapture() } catch (_: Exception) {}
        // The camera preview is removed before the screen track's sink is added, so the preview
        // shows only one source.
        localVideo?.let { localRenderer?.let { r -> it.removeSink(r) } }
        sender.setTrack(track, false)                   // false: the engine keeps ownership of the track
        localRenderer?.let {
            track.addSink(it)
            it.setMirror(false)                         // screen is not a selfie
        }
        // Paired with SecureWindows.hold("callshare", false) in stopScreenShare.
        SecureWindows.hold("callshare", true)
        // screenCapturer is assigned last, and it is the flag that stopScreenShare and a second
        // start check.
        screenCapturer = cap; screenHelper = helper; screenTrack = track
        setState { it.copy(sharingScreen = true) }
    }

    fun stopScreenShare() {
        // Returns at once when not sharing, so stop() can call it every time.
        val cap = screenCapturer ?: return
        try { cap.stopCapture() } catch (_: Exception) {}
        cap.dispose()
        screenTrack?.let { track -> localRenderer?.let { track.removeSink(it) } }
        // The sender goes back to the camera track first. Only then are the screen track and
        // helper disposed.
        videoSender?.setTrack(localVideo, false)
        screenTrack?.dispose(); screenHelper?.dispose()
        screenCapturer = null; screenTrack = null; screenHelper = null
        SecureWindows.hold("callshare", false)
        // Resume the camera.
        try { capturer?.startCapture(1280, 720, 30) } catch (_: Exception) {}
        // The preview mirror follows the camera that was active before sharing.
        localRenderer?.let { r -> localVideo?.addSink(r); r.setMirror(state.frontCamera) }
        ScreenShareService.stop(appCtx)
        setState { it.copy(sharingScreen = false) }
    }

    /** Voice calls: turn the screen off near the ear. Released in stop(). Guarded: a device with
     *  no PROXIMITY_SCREEN_OFF level must not throw mid-join. */
    @android.annotation.SuppressLint("WakelockTimeout")   // bounded by the call: released in stop()
    private fun acquireProximityLock() {
        // With no PowerManager, or no proximity wake-lock level, the call simply runs without one.
        val pm = appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
        try {
            proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "LeonCommunity:call-proximity").also { it.acquire() }
        } catch (e: Exception) {}
    }

    private fun releaseProximityLock() {
        // Released only if held. Errors are swallowed and the field is always cleared.
        try { proximityWakeLock?.let { if (it.isHeld) it.release() } } catch (e: Exception) {}
        proximityWakeLock = null
    }

    /**
     * Order: jobs first, so no stats or restarts touch disposed objects. Then screen share and the
     * wake lock. Then the device callback is unregistered before the audio route and mode are
     * restored, so a device event cannot re-apply the call route.
     */
    fun stop() {
        pollJob?.cancel(); reconnectJob?.cancel(); linkJob?.cancel(); pairsJob?.cancel()
        stopScreenShare()
        releaseProximityLock()
        // Unregister before restoring the route.
        if (deviceCallbackOn) { try { audioManager.unregisterAudioDeviceCallback(deviceCallback) } catch (e: Exception) {}; deviceCallbackOn = false }
        // Clear the communication device before restoring the mode.
        if (Build.VERSION.SDK_INT >= 31) try { audioManager.clearCommunicationDevice() } catch (e: Exception) {}
        // Stops SCO only when this engine started it.
        if (scoStarted) {
            try { audioManager.stopBluetoothSco(); audioManager.isBluetoothScoOn = false } catch (e: Exception) {}
            scoStarted = false
        }
        audioManager.mode = previousAudioMode
        audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
        // The first match wins. A call that connected is "ok" even if a decline arrived; "cancel"
        // covers hang-ups before any answer.
        val status = when {
            state.connectedAt != null -> "ok"
            state.declined -> "decline"
            noAnswer -> "noanswer"
            state.status == CallStatus.FAILED -> "fail"
            else -> "cancel"
        }
        // Whole seconds since the first connection: connected 95_400 ms ago gives 95; never
        // connected gives 0.
        val durationSec = state.connectedAt?.let { (System.currentTimeMillis() - it) / 1000 } ?: 0L

        // Leave the room and record the call only once myPeer is known.
        if (myPeer.isNotEmpty()) {
            // Independent scope so the hang-up work outlives this engine's scope.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                // Runs in a new scope with its own SupervisorJob on IO, so cancelling the engine's
                // scope does not stop the leave and end-of-call report. This only happens once
                // start() has set myPeer.
                runCatching { Signal.leave(code, myPeer) }
                if (hostKey != null) Api.endGuestCall(appCtx, code)
                else runCatching { Api.endCall(appCtx, code, status, durationSec) }
            }
        }
        // The chat channel is unregistered and freed before the peer connection that carries it is
        // closed.
        chatChannel?.let { try { it.unregisterObserver(); it.close(); it.dispose() } catch (e: Exception) {} }
        chatChannel = null
        try { capturer?.stopCapture() } catch (_: Exception) {}
        capturer?.dispose(); surfaceHelper?.dispose()
        // The connection is closed and then disposed, both before the tracks and the factory that
        // made them.
        pc?.close(); pc?.dispose()
        localAudio?.dispose(); localVideo?.dispose()
        localRenderer?.release(); remoteRenderer?.release()
        factory?.dispose()
        // Released last, because the renderers, helpers and codec factories used this EGL context.
        eglBase.release()
    }

    /**
     * Milliseconds since the engine was created, shown in the step details.
     */
    internal fun elapsed() = SystemClock.elapsedRealtime() - t0

    /**
     * Display names for the route picker and the headset label. Both Bluetooth kinds share
     * "Bluetooth", and any type not listed is "Other".
     */
    internal fun routeLabel(type: Int) = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Phone earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired headset"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB headset"
        else -> "Other"
    }
}

/**
 * Rewrites the Opus fmtp parameters in [sdp]: existing parameters are kept and
 * the wanted ones override them. If Opus has no fmtp line yet, one is inserted
 * right after its rtpmap line. Returns [sdp] unchanged when there is no Opus codec.
 */
fun tuneOpusSdp(sdp: String): String {
    // The Opus payload type comes from the first "opus/48000" rtpmap line, ignoring case. Without
    // one, the SDP is returned unchanged.
    val codec = Regex("""a=rtpmap:(\d+) opus/48000""", RegexOption.IGNORE_CASE)
        .find(sdp)?.groupValues?.get(1) ?: return sdp
    // A LinkedHashMap, so any parameter it adds is written in this order.
    val wanted = linkedMapOf(
        "minptime" to "10",
        "useinbandfec" to "1",
        "maxaveragebitrate" to "48000",
        "maxplaybackrate" to "48000",
        "stereo" to "0",
        "sprop-stereo" to "0",
        "usedtx" to "0",
    )
    // Only the first fmtp line for that payload type is rewritten, and the match ignores case
    // differently from the rtpmap search.
    val line = Regex("""a=fmtp:$codec ([^\r\n]*)""").find(sdp)
    if (line != null) {
        val values = line.groupValues[1]
            .split(";")
            .mapNotNull {
                // Tokens without "=" are dropped. Keys and values are trimmed.
                val kv = it.split("=", limit = 2)
                if (kv.size == 2) kv[0].trim() to kv[1].trim() else null
            }
            .toMap().toMutableMap()
        // Existing keys keep their place with the new value, and new keys are appended.
        // "minptime=10;useinbandfec=1" becomes
        // "minptime=10;useinbandfec=1;maxaveragebitrate=48000;maxplaybackrate=48000;stereo=0;sprop-stereo=0;usedtx=0".
        values += wanted
        return sdp.replaceRange(
            line.range,
            "a=fmtp:$codec ${values.entries.joinToString(";") { "${it.key}=${it.value}" }}",
        )
    }
    // No fmtp line for Opus yet: insert one after its rtpmap line.
    val rtp = Regex("""a=rtpmap:$codec [^\r\n]*\r\n""", RegexOption.IGNORE_CASE).find(sdp) ?: return sdp
    // Insertion happens just after the rtpmap line's CRLF. An rtpmap line without a CRLF ending
    // leaves the SDP unchanged.
    val add = rtp.range.last + 1
    return sdp.substring(0, add) +
        "a=fmtp:$codec ${wanted.entries.joinToString(";") { "${it.key}=${it.value}" }}" + "\r\n" +
        sdp.substring(add)
}
