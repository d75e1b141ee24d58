/*
 * Records voice notes and round video notes from the chat composer and shows their progress in
 * place of the text field. Recording holds both recorders and the shared Compose state: rec is
 * null when idle, mode is the kind a hold records, and elapsedMs and a reusable preview view are
 * also kept there. RecordButton's start, finish and cancel set and clear rec. Its long-lived
 * pointer handler reaches them through rememberUpdatedState holders. RecordingBar reads rec, polls
 * the active recorder every 100 ms for the clock, and can cancel a locked recording. A voice
 * finish hands its result to VoiceFx.deliver, while a video is sent by the RecordingFinished
 * callback given to the recorder at start.
 */
package com.example.leoncommunity.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.VideoNoteRecorder
import com.example.leoncommunity.media.VoiceFx
import com.example.leoncommunity.media.VoiceRecorder
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The recorders of one chat's composer and what they are doing ([rec] is null when idle). */
internal class Recording(ctx: android.content.Context) {
    val voice = VoiceRecorder(ctx)
    val video = VideoNoteRecorder(ctx)
    /**
     * Null means idle. RecordButton sets it when a recording starts and clears it on send or
     * cancel, and RecordingBar's delete button also clears it. Both composables read it to decide
     * what to draw.
     */
    val rec = mutableStateOf<RecUi?>(null)
    /** What a hold records: "voice" or "video"; a tap on the button switches. */
    val mode = mutableStateOf("voice")
    /**
     * Written only by RecordingBar's polling loop, so it holds the last reading and is not reset
     * when a recording ends.
     */
    val elapsedMs = mutableLongStateOf(0L)
    /**
     * Created on the first video start and reused by later ones; RecordingBar shows it only while
     * the recording is a video.
     */
    var preview: PreviewView? = null
}

/**
 * The composer's record button: a tap switches between voice and round video, a hold records
 * (drag left to cancel, up to lock; once locked a tap sends), and letting go sends. A voice note
 * goes through the voice disguise ([VoiceFx.deliver]) and a video note through [RecordingFinished].
 */
@Composable
internal fun RecordButton(
    r: Recording, contact: Contact, replyTo: MutableState<Message?>, quote: MutableState<String?>, onSent: (Message) -> Unit,
) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val density = LocalDensity.current
    // The launcher's result is ignored. A hold without permissions just asks for them and records
    // nothing, so after granting them the user holds again.
    val perms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // Keyed on Unit, so RecorderDisposable is created once for both recorders and disposed when
    // the button leaves composition.
    DisposableEffect(Unit) { RecorderDisposable(r.voice, r.video) }
    // True only when every permission passed is granted (an empty list counts as granted).
    fun granted(vararg p: String) = p.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    // Returns false when permissions are missing (after asking for them) or the voice recorder
    // throws on start, and true otherwise. Video sets rec before starting its recorder. Voice sets
    // it only after a successful start, so a failed voice start leaves the UI idle.
    fun start(): Boolean {
        val video = r.mode.value == "video"
        // A video note needs both microphone and camera; a voice note only the microphone.
        val need = if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)
        if (!granted(*need)) { perms.launch(need); return false }
        if (video) {
            r.rec.value = RecUi("video")
            // The reply target is read now, at the start of the hold, and handed to
            // RecordingFinished along with the replyTo and quote states.
            val reply = replyTo.value?.id
            val preview = r.preview ?: PreviewView(ctx).also { r.preview = it }
            r.video.start(owner, preview.surfaceProvider, RecordingFinished(r.video, contact, replyTo, quote, ctx, reply, onSent))
        } else {
            // Any exception from starting the voice recorder becomes false, with rec left
            // untouched.
            try { r.voice.start() } catch (e: Exception) { return false }
            r.rec.value = RecUi("voice")
        }
        return true
    }

    // Does nothing when idle. rec is cleared first, so the button and bar return to idle before
    // the recorder stops.
    fun finish() {
        val mode = r.rec.value?.mode ?: return
        r.rec.value = null
        // Video only stops here; the send happens in the RecordingFinished callback passed to
        // r.video.start.
        if (mode == "video") { r.video.stop(); return }
        // Too short (or failed) sends nothing.
        val res = r.voice.stop() ?: return
        // The id, peer and reply are captured before clearCompose empties the reply state that the
        // upload still needs.
        val id = newLocalId(); val peer = contact.id; val reply = replyTo.value?.id
        clearCompose(replyTo, quote)
        // Launched on Uploads.scope rather than a scope of this composable, with the hold and
        // release callbacks built for the same local id.
        Uploads.scope.launch {
            VoiceFx.deliver(ctx, res.first, holdVoiceUpload(peer, id, res, res.third, reply),
                releaseVoiceUpload(peer, id, res, res.third, reply, ctx, contact, onSent))
        }
    }

    // When idle, rec's mode is null, which is not "video", so the voice recorder's cancel is the
    // one called.
    fun cancel() {
        if (r.rec.value?.mode == "video") r.video.cancel() else r.voice.cancel()
        r.rec.value = null
    }

    // The pointerInput block below is keyed on Unit and never restarts. These holders let it see
    // the current lock flag and the closures of the latest composition.
    val isLocked = rememberUpdatedState(r.rec.value?.locked == true)
    // lockedSend and holdRelease both run finish; holdGesture decides which one a gesture
    // triggers.
    val lockedSend = rememberUpdatedState { finish() }
    val toggle = rememberUpdatedState { r.mode.value = if (r.mode.value == "voice") "video" else "voice" }
    val holdStart = rememberUpdatedState { start() }
    val holdRelease = rememberUpdatedState { finish() }
    // Stores the finger's offset in rec. While idle, ?.copy yields null and rec stays null.
    val holdDrag = rememberUpdatedState { x: Float, y: Float -> r.rec.value = r.rec.value?.copy(dragX = x, dragY = y) }
    val holdCancel = rememberUpdatedState { cancel() }
    val holdLock = rememberUpdatedState { r.rec.value = r.rec.value?.copy(locked = true) }
    val video = r.mode.value == "video"
    Box(
        Modifier.padding(end = 4.dp).size(48.dp).clip(CircleShape).background(if (r.rec.value != null) emerald else androidx.compose.ui.graphics.Color.Transparent)
            .pointerInput(Unit) {
                // The thresholds are computed when the pointer block starts. At a density of 2.75,
                // 120 dp to cancel is 330 px and 90 dp to lock is about 248 px.
                val cancelPx = with(density) { 120.dp.toPx() }
                val lockPx = with(density) { 90.dp.toPx() }
                // awaitEachGesture runs holdGesture once per gesture, so each new touch starts
                // from a fresh tap, hold or drag decision.
                awaitEachGesture { holdGesture(cancelPx, lockPx, isLocked, lockedSend, toggle, holdStart, holdRelease, holdDrag, holdCancel, holdLock) }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Once locked, the description says the button sends; otherwise it names the current mode.
        Icon(
            if (video) Icons.Filled.Videocam else Icons.Filled.Mic,
            when { isLocked.value -> "Send recording"; video -> "Record video message"; else -> "Record voice message" },
            tint = if (r.rec.value != null) emeraldInk else textMuted,
        )
    }
}

/** What takes the text field's place while recording: the time, the hint, and the round preview. */
@Composable
internal fun RecordingBar(r: Recording, modifier: Modifier) {
    // Nothing is drawn while idle. Returning here also takes the LaunchedEffect out of
    // composition, which stops its loop.
    val ui = r.rec.value ?: return
    // Keyed on the mode, so the loop restarts with the other recorder if the mode changes while a
    // recording is shown.
    LaunchedEffect(ui.mode) {
        while (true) {
            // The elapsed time comes from whichever recorder is running. For voice,
            // r.voice.level() is also called on each tick.
            r.elapsedMs.longValue = if (ui.mode == "video") r.video.elapsedMs() else r.voice.elapsedMs().also { r.voice.level() }
            // The clock refreshes ten times a second, so the displayed time can lag by up to 100
            // ms.
            delay(100)
        }
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The round preview shows only for video, and only once start has created it.
        if (ui.mode == "video") r.preview?.let { p ->
            AndroidView({ p }, Modifier.padding(end = 8.dp).size(40.dp).clip(CircleShape))
        }
        Text("● " + formatDuration(r.elapsedMs.longValue), color = danger, fontSize = 15.sp)
        // Locked, the finger is already lifted, so a delete button cancels the recorder and clears
        // rec. Unlocked, the hint is shown instead, since a drag still cancels.
        if (ui.locked) IconButton(onClick = { if (ui.mode == "video") r.video.cancel() else r.voice.cancel(); r.rec.value = null }) {
            Icon(Icons.Filled.Delete, "Cancel recording", tint = textMuted)
        } else Text("  ‹ Slide to cancel", color = textPrimary, fontSize = 13.sp)
    }
}
