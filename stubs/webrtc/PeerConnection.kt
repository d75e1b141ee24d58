/*
 * Stand-in for WebRTC's peer connection (org.webrtc of stream-webrtc-android, whose native engine
 * is built for Android only), with the members the app calls. It runs on the test class path,
 * ahead of the AAR's classes. Peers meet over an in-process "network" (Net): every connection
 * gathers one host candidate 127.0.0.1:<port>; two connections get connected only when each holds
 * the other's description (ICE ufrag/pwd and DTLS fingerprint, as written in the SDP) and one holds
 * a candidate of the other, so offers, answers and candidates must really pass through the app's
 * signalling. Data channels with the same id on both sides (negotiated) carry their messages
 * across once both descriptions hold an m=application section. Media are not encoded: the stats
 * count packets at a steady rate for every track the far side sends. Callbacks come on one
 * "webrtc-standin" thread, as the real engine's come on its signalling thread.
 */
package org.webrtc

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** The in-process network the stand-in connections meet on. */
internal object Net {
    val lock = Any()
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "webrtc-standin").apply { isDaemon = true } }
    private val ports = AtomicInteger(49152)
    private val rnd = SecureRandom()
    val endpoints = HashMap<Int, PeerConnection>()

    fun post(task: () -> Unit) = thread.execute { try { task() } catch (e: Exception) { e.printStackTrace() } }
    fun newPort() = ports.incrementAndGet()
    fun token(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }.take(n)
    fun fingerprint() = MessageDigest.getInstance("SHA-256").digest(token(32).toByteArray())
        .joinToString(":") { "%02X".format(it) }
}

open class PeerConnection internal constructor(private val observer: Observer) {

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    class IceServer(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(v: String) = apply { username = v }
            fun setPassword(v: String) = apply { password = v }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var iceCandidatePoolSize = 0
        @JvmField var presumeWritableWhenFullyRelayed = false
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState) {}
        fun onIceConnectionChange(newState: IceConnectionState) {}
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean) {}
        fun onIceGatheringChange(newState: IceGatheringState) {}
        fun onIceCandidate(candidate: IceCandidate) {}
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        fun onAddStream(stream: MediaStream) {}
        fun onRemoveStream(stream: MediaStream) {}
        fun onDataChannel(dataChannel: DataChannel) {}
        fun onRenegotiationNeeded() {}
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {}
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    // Everything below is guarded by Net.lock; observer callbacks go out through Net.post.
    private var ufrag = Net.token(8)
    private var pwd = Net.token(24)
    private val fingerprint = Net.fingerprint()
    private var restartPending = false
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var port = 0
    private val remotePorts = LinkedHashSet<Int>()
    private val senders = ArrayList<RtpSender>()
    private val transceivers = ArrayList<RtpTransceiver>()
    private val remoteMids = HashSet<String>()
    internal val channels = ArrayList<DataChannel>()
    private var ice = IceConnectionState.NEW
    private var closed = false
    private var peer: PeerConnection? = null
    private var peerPort = 0
    private var requests = 0
    internal var bytesOut = 0L
    internal var bytesIn = 0L
    private var mediaAt = 0L
    private val mediaIn = HashMap<String, Long>()   // kind -> packets received

    val localDescription: SessionDescription? get() = synchronized(Net.lock) { local }
    val remoteDescription: SessionDescription? get() = synchronized(Net.lock) { remote }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender = synchronized(Net.lock) {
        val sender = RtpSender(track, streamIds.firstOrNull() ?: "-", track.kind())
        senders += sender
        transceivers += RtpTransceiver(sender, RtpReceiver(null))
        sender
    }

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel = synchronized(Net.lock) {
        val dc = DataChannel(this, label, if (init.id >= 0) init.id else channels.size * 2 + 1, init.negotiated)
        channels += dc
        peer?.let { openChannels(it) }
        dc
    }

    fun restartIce() { synchronized(Net.lock) { restartPending = true } }

    /**
     * The constraints are ignored, unlike the real engine, which honours options such as
     * OfferToReceiveAudio and OfferToReceiveVideo; the offer lists only the kinds of added tracks,
     * plus application when any channel exists.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints): Unit = synchronized(Net.lock) {
        if (restartPending) { ufrag = Net.token(8); pwd = Net.token(24); restartPending = false }
        val kinds = senders.map { it.kind }.distinct() + (if (channels.isNotEmpty()) listOf("application") else emptyList())
        val sdp = sdp(kinds, "actpass")
        Net.post { observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp)) }
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) { synchronized(Net.lock) {
        val offer = remote?.takeIf { it.type == SessionDescription.Type.OFFER }
        if (offer == null) { Net.post { observer.onCreateFailure("no remote offer") }; return }
        if (restartPending) { ufrag = Net.token(8); pwd = Net.token(24); restartPending = false }
        val sdp = sdp(mLines(offer.description).map { it.first }, "active")
        Net.post { observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp)) }
    } }

    /** An SDP with one m-section per kind, all bundled on the one ICE transport. */
    private fun sdp(kinds: List<String>, setup: String): String {
        val b = StringBuilder("v=0\r\no=- ${System.identityHashCode(this)} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        b.append("a=group:BUNDLE ${kinds.indices.joinToString(" ")}\r\n")
        kinds.forEachIndexed { mid, kind ->
            b.append(when (kind) {
                "audio" -> "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\n"
                "video" -> "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                else -> "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
            })
            b.append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=fingerprint:sha-256 $fingerprint\r\n")
            b.append("a=setup:$setup\r\na=mid:$mid\r\n")
            val sender = senders.firstOrNull { it.kind == kind && it.track() != null }
            when (kind) {
                "audio" -> b.append(if (sender != null) "a=msid:${sender.stream} ${sender.track()!!.id()}\r\na=sendrecv\r\n" else "a=recvonly\r\n")
                    .append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\na=rtpmap:0 PCMU/8000\r\n")
                "video" -> b.append(if (sender != null) "a=msid:${sender.stream} ${sender.track()!!.id()}\r\na=sendrecv\r\n" else "a=recvonly\r\n")
                    .append("a=rtpmap:96 VP8/90000\r\n")
                else -> b.append("a=sctp-port:5000\r\n")
            }
        }
        return b.toString()
    }

    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) { synchronized(Net.lock) {
        if (closed) { Net.post { observer.onSetFailure("closed") }; return }
        if (attr(desc.description, "ice-ufrag") == null) { Net.post { observer.onSetFailure("no ICE credentials") }; return }
        local = desc
        Net.post { observer.onSetSuccess() }
        if (port == 0) {
            port = Net.newPort()
            Net.endpoints[port] = this
            val cand = IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0")
            Net.post {
                this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
                this.observer.onIceCandidate(cand)
                this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
            }
        }
        tryConnect()
    } }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) { synchronized(Net.lock) {
        if (closed) { Net.post { observer.onSetFailure("closed") }; return }
        val u = attr(desc.description, "ice-ufrag")
        if (u == null || attr(desc.description, "fingerprint") == null) { Net.post { observer.onSetFailure("no ICE/DTLS parameters") }; return }
        // A new remote ufrag in an offer is an ICE restart: this side answers with fresh credentials.
        if (desc.type == SessionDescription.Type.OFFER && remote != null && attr(remote!!.description, "ice-ufrag") != u) restartPending = true
        remote = desc
        Net.post { observer.onSetSuccess() }
        // Every m-section the far side sends on becomes a remote track (Unified Plan's onTrack).
        for ((kind, section) in mLines(desc.description)) {
            val mid = attr(section, "mid") ?: continue
            val msid = attr(section, "msid") ?: continue
            if (kind == "application" || !remoteMids.add(mid)) continue
            val id = msid.substringAfter(' ')
            val track = if (kind == "video") VideoTrack(id) else AudioTrack(id)
            val t = transceivers.firstOrNull { it.sender.kind == kind && it.receiver.track() == null }
                ?.also { it.receiver.remote = track }
                ?: RtpTransceiver(RtpSender(null, "-", kind), RtpReceiver(track)).also { transceivers += it }
            Net.post { this.observer.onAddTrack(t.receiver, emptyArray()); this.observer.onTrack(t) }
        }
        tryConnect()
    } }

    /**
     * Only the sixth space-separated field, the port, is read; the address, protocol and candidate
     * type are ignored, and a candidate whose port is not on the in-process network is kept but
     * never links.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean { synchronized(Net.lock) {
        if (closed || remote == null) return false
        val parts = candidate.sdp.split(' ')
        val port = parts.getOrNull(5)?.toIntOrNull() ?: return false
        remotePorts += port
        tryConnect()
        return true
    } }

    /** ICE checks and the DTLS handshake, decided at once: the pair works when both sides hold each other's parameters. */
    private fun tryConnect() {
        val l = local ?: return
        val r = remote ?: return
        if (closed || peer != null || remotePorts.isEmpty()) return
        setIce(IceConnectionState.CHECKING)
        for (p in remotePorts) {
            requests++
            val other = Net.endpoints[p] ?: continue
            val ol = other.local ?: continue
            val or = other.remote ?: continue
            if (other.closed || other.peer != null) continue
            if (attr(ol.description, "ice-ufrag") != attr(r.description, "ice-ufrag") ||
                attr(or.description, "ice-ufrag") != attr(l.description, "ice-ufrag")) continue
            if (attr(ol.description, "fingerprint") != attr(r.description, "fingerprint") ||
                attr(or.description, "fingerprint") != attr(l.description, "fingerprint")) continue
            link(other, p); other.link(this, port)
            openChannels(other)
            return
        }
    }

    private fun setIce(s: IceConnectionState) {
        if (ice == s) return
        val first = ice == IceConnectionState.NEW
        ice = s
        Net.post {
            observer.onIceConnectionChange(s)
            when (s) {
                IceConnectionState.CHECKING -> if (first) observer.onConnectionChange(PeerConnectionState.CONNECTING)
                IceConnectionState.CONNECTED -> observer.onConnectionChange(PeerConnectionState.CONNECTED)
                IceConnectionState.DISCONNECTED -> observer.onConnectionChange(PeerConnectionState.DISCONNECTED)
                IceConnectionState.CLOSED -> observer.onConnectionChange(PeerConnectionState.CLOSED)
                else -> {}
            }
        }
    }

    private fun link(other: PeerConnection, otherPort: Int) {
        if (ice == IceConnectionState.NEW) setIce(IceConnectionState.CHECKING)
        peer = other; peerPort = otherPort
        mediaAt = System.currentTimeMillis()
        setIce(IceConnectionState.CONNECTED)
    }

    /** SCTP over the DTLS link: only when both descriptions negotiated an m=application section. */
    private fun openChannels(other: PeerConnection) {
        val sctp = listOf(local, remote, other.local, other.remote).all { it?.description?.contains("m=application") == true }
        if (!sctp) return
        for (dc in channels) {
            if (dc.far != null || dc.state() != DataChannel.State.CONNECTING) continue
            val far = other.channels.firstOrNull { it.id() == dc.id() && it.far == null }
                ?: if (dc.negotiated) continue
                else DataChannel(other, dc.label(), dc.id(), false).also { other.channels += it; Net.post { other.observer.onDataChannel(it) } }
            dc.far = far; far.far = dc
            dc.open(); far.open()
        }
    }

    /**
     * The figures are made up, not measured as in the real engine: inbound packet counts grow at
     * fixed rates for the time since the last call, and the round-trip time is always 0.001 s; for
     * example, 2000 ms between calls with a remote video track adds 2000 * 30 / 1000 = 60 packets,
     * which count as 72000 bytes.
     */
    fun getStats(callback: RTCStatsCollectorCallback) { synchronized(Net.lock) {
        val now = System.currentTimeMillis()
        val p = peer
        val stats = LinkedHashMap<String, RTCStats>()
        fun put(s: RTCStats) { stats[s.id] = s }
        val us = now * 1000
        if (p != null) {
            // Steady media from every track the far side sends: audio 50 packets/s of 100 bytes,
            // video 30 frames/s of 1200 bytes.
            val dt = now - mediaAt; mediaAt = now
            for (s in p.senders) {
                val t = s.track() ?: continue
                val n = if (t.kind() == "video") dt * 30 / 1000 else dt * 50 / 1000
                mediaIn[t.kind()] = (mediaIn[t.kind()] ?: 0L) + n
            }
            for ((kind, n) in mediaIn) {
                val m = linkedMapOf<String, Any>("kind" to kind, "packetsReceived" to n, "packetsLost" to 0L,
                    "bytesReceived" to n * (if (kind == "video") 1200L else 100L))
                if (kind == "video" && n > 0) { m["frameWidth"] = 1280L; m["frameHeight"] = 720L; m["framesPerSecond"] = 30.0 }
                put(RTCStats(us, "inbound-rtp", "IT-$kind", m))
            }
        }
        val media = mediaIn.entries.sumOf { (k, n) -> n * (if (k == "video") 1200L else 100L) }
        if (port != 0) put(RTCStats(us, "local-candidate", "CL$port", mapOf("candidateType" to "host", "protocol" to "udp", "address" to "127.0.0.1", "port" to port.toLong())))
        for (rp in remotePorts + listOfNotNull(peerPort.takeIf { it != 0 })) {
            put(RTCStats(us, "remote-candidate", "CR$rp", mapOf("candidateType" to if (rp in remotePorts) "host" else "prflx", "protocol" to "udp", "address" to "127.0.0.1", "port" to rp.toLong())))
            val up = p != null && rp == peerPort
            put(RTCStats(us, "candidate-pair", "CP$port-$rp", mapOf(
                "localCandidateId" to "CL$port", "remoteCandidateId" to "CR$rp",
                "state" to if (up) "succeeded" else "in-progress", "nominated" to up,
                "requestsSent" to requests.toLong(), "responsesReceived" to if (up) requests.toLong() else 0L,
                "bytesSent" to bytesOut + (if (up) (p?.mediaIn?.entries?.sumOf { (k, n) -> n * (if (k == "video") 1200L else 100L) } ?: 0L) else 0L),
                "bytesReceived" to bytesIn + (if (up) media else 0L),
                "currentRoundTripTime" to 0.001)))
        }
        put(RTCStats(us, "transport", "T01", buildMap {
            put("dtlsState", if (p != null) "connected" else "new")
            if (p != null) { put("selectedCandidatePairId", "CP$port-$peerPort"); put("srtpCipher", "AES_CM_128_HMAC_SHA1_80") }
        }))
        val report = RTCStatsReport(us, stats)
        Net.post { callback.onStatsDelivered(report) }
    } }

    fun close() { synchronized(Net.lock) {
        if (closed) return
        closed = true
        Net.endpoints.remove(port)
        channels.forEach { it.close() }
        setIce(IceConnectionState.CLOSED)
        // The far side's consent checks stop being answered.
        peer?.let { it.peer = null; it.setIce(IceConnectionState.DISCONNECTED) }
        peer = null
    } }

    fun dispose() = close()

    companion object {
        /** The value of `a=<name>:` in [sdp] (its first occurrence), or null. */
        internal fun attr(sdp: String, name: String): String? =
            sdp.lineSequence().firstOrNull { it.startsWith("a=$name:") }?.substringAfter(':')?.trim()

        /** (kind, section text) for every m= section of [sdp]. */
        internal fun mLines(sdp: String): List<Pair<String, String>> =
            sdp.split("\r\nm=").drop(1).map { s -> s.substringBefore(' ') to "m=$s" }
    }
}
