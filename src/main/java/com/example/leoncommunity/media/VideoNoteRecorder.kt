package com.example.leoncommunity.media

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File

/**
 * Records one round video note with the front camera (CameraX, SD quality, with sound) into
 * cache/outgoing. [start] shows the camera in [Preview.SurfaceProvider] and records; [stop] ends
 * it and hands the file and its length to the callback, or null when it was under [MIN_MS] or
 * failed; [cancel] ends it and throws the file away; [release] lets the camera go.
 */
class VideoNoteRecorder(private val ctx: Context) {
    private var provider: ProcessCameraProvider? = null
    private var recording: Recording? = null
    private var file: File? = null
    private var startedAt = 0L
    private var cancelled = false
    // Set by stop or cancel: one that comes before start's listener has bound the camera ends that note.
    private var ended = false
    // Recordings cancelled and not yet finalized: their Finalize sends nothing.
    private val dropped = HashSet<Recording>()

    @SuppressLint("MissingPermission")
    fun start(owner: LifecycleOwner, preview: Preview.SurfaceProvider, onDone: (File?, Long) -> Unit) {
        val main = ContextCompat.getMainExecutor(ctx)
        val future = ProcessCameraProvider.getInstance(ctx)
        cancelled = false
        ended = false
        file = null
        future.addListener({
            // Stopped or cancelled before the camera was bound: nothing was recorded.
            if (ended) { if (!cancelled) onDone(null, 0); return@addListener }
            val p = runCatching { future.get() }.getOrNull() ?: return@addListener onDone(null, 0)
            provider = p
            val capture = VideoCapture.withOutput(Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.SD)).build())
            val shown = Preview.Builder().build().also { it.setSurfaceProvider(preview) }
            try {
                p.unbindAll()
                p.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, shown, capture)
            } catch (e: Exception) {
                return@addListener onDone(null, 0)
            }
            val f = File(Attachments.outgoing(ctx), "note-${System.currentTimeMillis()}.mp4")
            file = f
            startedAt = SystemClock.elapsedRealtime()
            var own: Recording? = null
            own = capture.output.prepareRecording(ctx, FileOutputOptions.Builder(f).build())
                .withAudioEnabled()
                .start(main) { e ->
                    if (e !is VideoRecordEvent.Finalize) return@start
                    val dur = e.recordingStats.recordedDurationNanos / 1_000_000
                    // Only its own: a late Finalize leaves the note started since.
                    if (recording === own) recording = null
                    val gone = dropped.remove(own)
                    // Anything cancelled, failed or shorter than MIN_MS is deleted and sends nothing.
                    if (gone || e.hasError() || dur < MIN_MS) {
                        f.delete()
                        if (!gone) onDone(null, dur)
                    } else onDone(f, dur)
                }
            recording = own
        }, main)
    }

    fun elapsedMs(): Long = if (recording == null) 0 else SystemClock.elapsedRealtime() - startedAt

    /** Ends the recording; the callback given to [start] then gets the result. */
    fun stop() {
        ended = true
        recording?.stop()
        recording = null
    }

    fun cancel() {
        cancelled = true
        ended = true
        val r = recording
        if (r != null) { dropped += r; r.stop() } else file?.delete()
        recording = null
    }

    fun release() {
        runCatching { provider?.unbindAll() }
        provider = null
    }

    companion object {
        const val MIN_MS = 600L
    }
}
