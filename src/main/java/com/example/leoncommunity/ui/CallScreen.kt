/*
 * Renders a call screen in Compose. It first checks microphone permission, plus camera permission
 * for video, and only then creates a CallEngine, starts it with the call code and ICE servers, and
 * copies every state the engine pushes through onState into a CallUiState that drives the whole
 * layout. When remote video has joined and a connected time is known, the remote renderer fills
 * the screen and the controls auto-hide. Otherwise an avatar, a status line and link panels are
 * shown. Buttons call engine setters and wait for the next pushed state to change their icons,
 * while statusLabel, RingbackTone and CallControlButton turn that same state into text, sound and
 * round controls.
 */
package com.example.leoncommunity.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.leoncommunity.call.CallEngine
import com.example.leoncommunity.call.CallStatus
import com.example.leoncommunity.call.CallUiState
import com.example.leoncommunity.call.ScreenShareService
import com.example.leoncommunity.call.TextureViewRenderer
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.IceServer
import com.example.leoncommunity.ui.theme.Bg
import com.example.leoncommunity.ui.theme.Danger
import com.example.leoncommunity.ui.theme.Emerald
import com.example.leoncommunity.ui.theme.SurfaceVariantDark
import com.example.leoncommunity.ui.theme.TextMuted
import com.example.leoncommunity.ui.theme.TextPrimary
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Entry point for one call session. inPip hides all chrome and the self-view for the
 * picture-in-picture window, and onRequestPip, when given, changes what the back gesture does.
 * hostKey is passed through to engine.start, and guestUrl only feeds the guest link card.
 */
@Composable
fun CallScreen(
    contact: Contact, video: Boolean, code: String, ice: List<IceServer>,
    onEnd: () -> Unit,
    inPip: Boolean = false, onRequestPip: (() -> Unit)? = null,
    hostKey: String? = null, guestUrl: String? = null,
) {
    // The context is used for permission checks, system services, renderers and the engine's
    // application context.
    val ctx = LocalContext.current
    // The coroutine scope is tied to this composable and handed to the engine, so work the engine
    // launches in it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // ── Runtime permissions (audio always; camera for video) ─────────────────
    val permissions = if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                      else arrayOf(Manifest.permission.RECORD_AUDIO)
    // This is a three-state gate. null means the check is still undecided and shows a spinner,
    // false means the user denied a permission and shows the message, and true lets the call
    // start.
    var granted by remember { mutableStateOf<Boolean?>(null) }
    // The launcher's result sets granted to true only when every requested permission came back
    // granted; one denial makes it false.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        granted = permissions.all { res[it] == true }
    }
    // Runs once. If everything is already granted, the system dialog is skipped, and the launcher
    // callback above decides the outcome otherwise.
    LaunchedEffect(Unit) {
        val ok = permissions.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
        if (ok) granted = true else launcher.launch(permissions)
    }

    // Back gesture shrinks into PiP when that is offered, ends otherwise.
    BackHandler { if (onRequestPip != null) onRequestPip() else onEnd() }

    // Nothing below this point, including engine creation, runs until permission is granted. This
    // is why the engine is never started without the microphone.
    if (granted != true) {
        Column(
            Modifier.fillMaxSize().background(Bg).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
        ) {
            if (granted == null) CircularProgressIndicator(color = Emerald)
            else {
                Text("Microphone/camera permission is needed for calls.", color = TextPrimary, fontSize = 15.sp)
                Spacer(Modifier.height(16.dp))
                // Closing from the denied state only calls onEnd, because no engine exists yet.
                Button(onClick = onEnd, colors = ButtonDefaults.buttonColors(containerColor = Emerald)) { Text("Close") }
            }
        }
        return
    }

    // ── Engine + renderers (created once per granted session) ────────────────
    val engine = remember { CallEngine(ctx.applicationContext, scope) }
    // Starts from a default CallUiState and is replaced wholesale each time the engine reports
    // through onState.
    var ui by remember { mutableStateOf(CallUiState()) }
    val localR = remember { TextureViewRenderer(ctx) }   // small self-view
    val remoteR = remember { SurfaceViewRenderer(ctx) }  // full-screen remote

    // The projection manager supplies the system consent intent that the share button launches.
    val projMgr = remember { ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager }
    // Handles the screen-capture consent result. Only an OK result that carries data starts a
    // share, and cancelling the dialog does nothing.
    val shareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res: ActivityResult ->
        val data = res.data ?: return@rememberLauncherForActivityResult
        if (res.resultCode != android.app.Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val dm = ctx.resources.displayMetrics
        // The longer display side is scaled to at most 1280 pixels, and the scale is never raised
        // above 1. For example, 1080x2400 gives a scale of 0.533, so the capture is 576x1280,
        // while a 720x1280 display keeps its own size.
        val scale = 1280f / max(dm.widthPixels, dm.heightPixels).coerceAtLeast(1)
        // Integer-dividing by 2 and multiplying back forces an even width. Height gets the same
        // treatment on the next line.
        val w = ((dm.widthPixels * scale.coerceAtMost(1f)).toInt() / 2) * 2
        val h = ((dm.heightPixels * scale.coerceAtMost(1f)).toInt() / 2) * 2
        // The share starts inside the callback that ScreenShareService.start runs. A failure in
        // startScreenShare is swallowed, so the sharing icon only changes if the engine reports
        // sharing.
        ScreenShareService.start(ctx) {
            try { engine.startScreenShare(data, w, h) } catch (_: Exception) {}
        }
    }

    // Engine state → UI, and dispose on tear-down.
    DisposableEffect(Unit) {
        // Every engine state becomes the new ui value, which recomposes the screen. onDispose
        // stops the engine when this screen leaves composition.
        engine.onState = { ui = it }
        onDispose { engine.stop() }
    }

    // Start the call; for video, attach the renderers first.
    LaunchedEffect(code) {
        // The renderers must be attached before start so that video frames have somewhere to go
        // from the first moment. Audio calls never attach them.
        if (video) engine.attachRenderers(localR, remoteR)
        // The caller's own name falls back to "Me" when Api.myName returns null.
        engine.start(code, Api.peerId(ctx), Api.myName(ctx) ?: "Me", ice, video, hostKey)
    }

    // Ringback while the peer's device is ringing and they have not joined yet.
    RingbackTone(on = ui.status == CallStatus.RINGING && !ui.peerPresent && ui.peerRinging)

    // Linger on the ended state, then dismiss.
    LaunchedEffect(ui.status) {
        // Only the two terminal statuses trigger dismissal. If the status changes again within 900
        // ms, this effect is cancelled and onEnd is not called.
        if (ui.status == CallStatus.ENDED || ui.status == CallStatus.FAILED) {
            delay(900); onEnd()
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Self-view geometry in pixels.
        val pipW = 108.dp; val pipH = 148.dp; val pad = 16.dp
        // Drag bounds are computed in pixels because the offset and the drag deltas are in pixels.
        val padPx = with(LocalDensity.current) { pad.toPx() }
        // maxW is the largest x that keeps the self-view fully on screen with a pad-sized margin
        // on the right; maxH does the same vertically.
        val maxW = with(LocalDensity.current) { (constraints.maxWidth - pipW.toPx() - pad.toPx()).toFloat() }
        val maxH = with(LocalDensity.current) { (constraints.maxHeight - pipH.toPx() - pad.toPx()).toFloat() }
        // The position is keyed on maxW, so a width change such as rotation moves the self-view
        // back to the right edge.
        var px by remember(maxW) { mutableStateOf(maxW) }                  // start stacked at its right edge
        var py by remember { mutableStateOf(padPx) }

        // Controls auto-hide overlay.
        var visible by remember { mutableStateOf(true) }
        var chatOpen by remember { mutableStateOf(false) }

        // Remote video is shown only in a video call where the remote has joined and the engine
        // has recorded a connected time; any one missing keeps the waiting layout.
        val remoteShowing = video && ui.remoteJoined && ui.connectedAt != null

        // Show controls while connecting; auto-hide a few seconds after the
        // remote video joins.
        LaunchedEffect(remoteShowing) {
            // Each flip of remoteShowing restarts this effect and cancels a pending hide. Controls
            // therefore stay visible while waiting and vanish 5 seconds after remote video
            // appears.
            if (!remoteShowing) { visible = true } else { visible = true; delay(5000); visible = false }
        }

        // ── Remote video (full screen); tapping toggles the controls.
        if (remoteShowing) {
            // The factory returns the remembered renderer, so the same view instance is reused
            // across recompositions.
            AndroidView(factory = { remoteR }, modifier = Modifier.fillMaxSize())
            Box(
                Modifier.fillMaxSize().pointerInput(Unit) {
                    // The transparent overlay above the video catches taps and toggles the
                    // controls.
                    detectTapGestures { visible = !visible }
                }
            )
        } else {
            // Waiting/connecting: avatar + status (+ copyable link for a welcomed guest)
            Column(
                Modifier.fillMaxSize().background(Bg),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
            ) {
                Avatar(contact.name, contact.initials, contact.color, contact.avatar, 96.dp)
                Spacer(Modifier.height(18.dp))
                Text(contact.name, color = TextPrimary, fontSize = 20.sp)
                Spacer(Modifier.height(6.dp))
                Text(statusLabel(ui), color = TextMuted, fontSize = 14.sp)
                // The guest link card appears only for a guest call with a link while no peer is
                // present, and never in PiP.
                if (!inPip && ui.guest && guestUrl != null && !ui.peerPresent) {
                    Spacer(Modifier.height(18.dp))
                    GuestLinkCard(guestUrl, video, Modifier.padding(horizontal = 20.dp))
                }
                if (!inPip) {
                    Spacer(Modifier.height(22.dp))
                    CallLinkPanel(ui, video, false, Modifier.padding(horizontal = 20.dp))
                }
            }
        }

        // ── Local self-view (draggable, not shown in the PiP window)
        if (video && !inPip) {
            Box(
                Modifier
                    .offset { IntOffset(px.roundToInt(), py.roundToInt()) }
                    .size(pipW, pipH)
                    .clip(RoundedCornerShape(24.dp))
                    .background(SurfaceVariantDark)
                    .border(1.5.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(24.dp))
                    .pointerInput(maxW, maxH) {
                        detectDragGestures { change, drag ->
                            change.consume()
                            // The upper bound is clamped to at least 0 because on a screen smaller
                            // than the self-view plus padding maxW is negative, and coerceIn
                            // rejects a range whose maximum is below its minimum.
                            px = (px + drag.x).coerceIn(0f, maxW.coerceAtLeast(0f))
                            py = (py + drag.y).coerceIn(0f, maxH.coerceAtLeast(0f))
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                AndroidView(factory = { localR }, modifier = Modifier.fillMaxSize())
            }
        }

        // ── Guest: live chat panel, or a toast for the latest incoming line ──
        if (!inPip && ui.guest) {
            if (chatOpen) {
                // Send failures are swallowed, so a message that fails to send is simply not
                // echoed unless the engine reports it.
                GuestChatPanel(ui.chat, Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 120.dp)) { t ->
                    try { engine.sendChat(t) } catch (_: Exception) {}
                }
            } else {
                val last = ui.chat.lastOrNull()
                // The toast appears only for an incoming latest line, never for one of the user's
                // own messages.
                if (last != null && !last.mine) {
                    ChatToast(last, Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = 124.dp)) {
                        chatOpen = true
                        // Opening chat from the toast also tells the engine that the panel is
                        // open, keeping the engine in step with chatOpen.
                        engine.setChatOpen(true)
                    }
                }
            }
        }

        // ── Knock requests banner
        if (!inPip && ui.knocks.isNotEmpty()) {
            // Each knock is answered with its id and an admit or reject flag. Errors are
            // swallowed, and the banner disappears only when the engine drops the knock from
            // ui.knocks.
            KnockBanner(ui.knocks, Modifier.align(Alignment.TopCenter).padding(start = 14.dp, top = 56.dp, end = 14.dp)) { id, ok ->
                try { engine.admit(id, ok) } catch (_: Exception) {}
            }
        }

        // ── Chrome (hidden in the PiP window) ───────────────────────────────
        if (!inPip) {
            // Top bar
            if (remoteShowing) {
                // The top bar appears only over remote video and follows the same visible flag as
                // the bottom controls.
                AnimatedVisibility(visible, modifier = Modifier.align(Alignment.TopStart), enter = fadeIn(), exit = fadeOut()) {
                    Row(
                        Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent)))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            if (ui.guest) Text("Guest Mode", color = Emerald, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Text(statusLabel(ui), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                        }
                        if (video) {
                            Icon(if (!ui.cameraOn) Icons.Default.VideocamOff else Icons.Default.Videocam,
                                null, tint = Color.White, modifier = Modifier.size(22.dp))
                        }
                    }
                }
            }

            // Mic-state pill while waiting (remote not shown yet)
            if (!remoteShowing) {
                // While waiting, a fixed mic icon shows the mute state because the bottom bar has
                // no label.
                Box(Modifier.align(Alignment.TopStart).padding(16.dp), contentAlignment = Alignment.TopStart) {
                    Surface(shape = CircleShape, color = Color.Black.copy(alpha = 0.35f)) {
                        Icon(if (ui.muted) Icons.Default.MicOff else Icons.Default.Mic, null, tint = Color.White,
                            modifier = Modifier.padding(10.dp).size(20.dp))
                    }
                }
            }

            // Bottom circular controls (mute · video · flip · speaker · share · chat · end)
            val colors = CallControlColors(remoteShowing)
            // Each transition moves the bar by half its own height while fading, with slightly
            // different timings for entering and leaving.
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(tween(220)) + slideInVertically(tween(260)) { it / 2 },
                exit = fadeOut(tween(200)) + slideOutVertically(tween(240)) { it / 2 }
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                // Each toggle sends the inverse of the current ui value. The icon flips only after
                // the engine pushes the new state back.
                CallControlButton(if (ui.muted) Icons.Default.MicOff else Icons.Default.Mic, colors.bg(false), colors.tint(false),
                    { try { engine.setMuted(!ui.muted) } catch (_: Exception) {} }, desc = if (ui.muted) "Unmute" else "Mute")
                if (video) {
                    CallControlButton(if (!ui.cameraOn) Icons.Default.VideocamOff else Icons.Default.Videocam, colors.bg(false), colors.tint(false),
                        { try { engine.setCameraEnabled(!ui.cameraOn) } catch (_: Exception) {} },
                        desc = if (ui.cameraOn) "Turn camera off" else "Turn camera on")
                    // The highlight argument is true while the rear camera is in use, so the flip
                    // button marks the non-default camera.
                    CallControlButton(Icons.Default.Cameraswitch, colors.bg(!ui.frontCamera), colors.tint(!ui.frontCamera),
                        CallScreenSwitchCameraAction(engine),
                        desc = if (ui.frontCamera) "Switch to rear camera" else "Switch to front camera")
                }
                CallControlButton(if (ui.speakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeDown, colors.bg(false), colors.tint(false),
                    { try { engine.setSpeakerOn(!ui.speakerOn) } catch (_: Exception) {} },
                    desc = if (ui.speakerOn) "Speaker off" else "Speaker on")
                // While sharing, this button stops the share directly. Otherwise it opens the
                // system capture consent, and the share is started by shareLauncher's callback.
                CallControlButton(
                    if (ui.sharingScreen) Icons.Default.StopScreenShare else Icons.Default.ScreenShare,
                    if (ui.sharingScreen) Emerald else colors.bg(false),
                    if (ui.sharingScreen) Color.Black else colors.tint(false),
                    { if (ui.sharingScreen) { try { engine.stopScreenShare() } catch (_: Exception) {} }
                      else shareLauncher.launch(projMgr.createScreenCaptureIntent()) },
                    desc = if (ui.sharingScreen) "Stop sharing" else "Share screen",
                )
                if (ui.guest) {
                    // The chat button flips chatOpen locally and then reports the new value to the
                    // engine.
                    CallControlButton(Icons.AutoMirrored.Filled.Chat, colors.bg(false), colors.tint(false),
                        { chatOpen = !chatOpen; engine.setChatOpen(chatOpen) }, desc = "Chat")
                }
                // Ending calls onEnd without calling engine.stop here; the stop runs from the
                // DisposableEffect above once this composable leaves composition.
                CallControlButton(Icons.Default.CallEnd, Danger, Color.White, onEnd, size = 60.dp, desc = "End call")
                }
            }
        }
    }
}

/** Human status line, including a live ticking elapsed-time counter once connected. */
@Composable
internal fun statusLabel(ui: CallUiState): String {
    // Reconnecting takes priority over every status, including an elapsed timer.
    if (ui.reconnecting) return "Reconnecting…"
    val connectedAt = ui.connectedAt
    // The timer is shown only for CONNECTED with a known start. CONNECTED without connectedAt
    // falls through to "Connecting…" below.
    if (ui.status == CallStatus.CONNECTED && connectedAt != null) {
        // Tick every second to refresh the elapsed-time counter.
        var now by remember { mutableStateOf(System.currentTimeMillis()) }
        LaunchedEffect(connectedAt) {
            // Each delay waits until the next whole second of wall-clock time, so the counter
            // ticks on second boundaries. For example, now ending in 678 ms waits 322 ms.
            while (true) { now = System.currentTimeMillis(); delay(1000 - (now % 1000)) }
        }
        // Clamping to 0 keeps the label from going negative if connectedAt is ahead of the local
        // clock.
        val secs = ((now - connectedAt) / 1000).coerceAtLeast(0)
        // The hours field appears only from one hour onward. 3725 seconds reads 1:02:05, and 125
        // seconds reads 2:05.
        return if (secs >= 3600) "%d:%02d:%02d".format(secs / 3600, (secs / 60) % 60, secs % 60)
        else "%d:%02d".format(secs / 60, secs % 60)
    }
    return when (ui.status) {
        CallStatus.CONNECTING -> "Requesting…"
        // Checks run in order: a present peer wins over guest mode, and guest mode wins over
        // ringing. The knock text therefore only replaces the waiting text while no peer is
        // present.
        CallStatus.RINGING -> when {
            ui.peerPresent -> "Connecting…"
            ui.guest -> if (ui.knocks.isNotEmpty()) "Someone is knocking" else "Waiting for your guest…"
            ui.peerRinging -> "Ringing…"
            else -> "Requesting…"
        }
        CallStatus.CONNECTED -> "Connecting…"
        // The declined flag only changes wording within ENDED.
        CallStatus.ENDED -> if (ui.declined) "Call declined" else "Call ended"
        CallStatus.FAILED -> "Call failed"
    }
}

/** Plays the ringback tone while [on] is true; stops when false or the call leaves composition. */
@Composable
private fun RingbackTone(on: Boolean) {
    // Keyed on on, so each change disposes the previous tone before a new one may be created. A
    // call ending mid-ring also stops it.
    DisposableEffect(on) {
        val tone = if (on) try {
            // The tone plays on the voice-call stream at volume 70 of the 0 to 100 scale.
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70).apply {
                startTone(ToneGenerator.TONE_SUP_RINGTONE)
            }
        } catch (_: Exception) { null } else null
        // The tone is stopped before release, and each step is guarded separately so that a
        // failure in one still lets the other run.
        onDispose { try { tone?.stopTone() } catch (_: Exception) {}; try { tone?.release() } catch (_: Exception) {} }
    }
}

/**
 * This is a circular button filled with the background colour. Size defaults to 50 dp; [desc] is
 * what the button does, read out for it.
 */
@Composable
internal fun CallControlButton(imageVector: ImageVector, containerColor: Color, contentColor: Color, onClick: () -> Unit, size: Dp = 50.dp, desc: String? = null) {
    // The clip comes before the background so that the fill is drawn circular and taps are limited
    // to the circle.
    IconButton(onClick = onClick, modifier = Modifier.size(size).clip(CircleShape).background(containerColor)) {
        // The icon is 42 percent of the button size, which is 21 dp for the default 50 dp and 25.2
        // dp for the 60 dp end button.
        Icon(imageVector, desc, modifier = Modifier.size(size * 0.42f), tint = contentColor)
    }
}
