// Stand-in for CameraX's video Recorder (androidx.camera.video of camera-video; no camera or
// encoder under Robolectric): a recording started on it runs until stopped, then writes what the
// microphone heard meanwhile (stubs/device/Mic.kt) to the output file, which MediaExtractor reads as a
// video track of frames only the H.264 codec it registers with Robolectric takes, and that sound as an audio track,
// and reports Finalize with its length, as the real one does. Compiled with the tests, it comes before
// the AAR's class on the test class path.
package androidx.camera.video

import android.content.Context
import android.net.Uri
import android.media.MediaFormat
import android.os.SystemClock
import androidx.camera.core.SurfaceRequest
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import stubs.device.Mic

class Recorder private constructor() : VideoOutput {
    class Builder {
        fun setQualitySelector(q: QualitySelector) = this
        fun build() = Recorder()
    }

    private var pending: PendingRecording? = null
    private var startedAt = 0L
    private var id = 0L

    override fun onSurfaceRequested(request: SurfaceRequest) { request.willNotProvideSurface() }

    /** Called by PendingRecording.withAudioEnabled: the phone has a microphone. */
    fun isAudioSupported() = true

    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(context, this, options)

    /** Called by PendingRecording.start. */
    fun start(p: PendingRecording): Recording {
        pending = p
        running++
        late?.let { l -> l.forEach { it() }; l.clear() }
        startedAt = SystemClock.uptimeMillis()
        return Recording.from(p, ++id)
    }

    /** Called by Recording.stop. */
    fun stop(r: Recording, error: Int, cause: Throwable?) {
        val p = pending ?: return
        pending = null
        running--
        val ms = SystemClock.uptimeMillis() - startedAt
        // PendingRecording keeps these to the library; its getters are public on the JVM.
        fun <T> get(name: String) = p.javaClass.getMethod(name).invoke(p) as T
        val options = get<FileOutputOptions>("getOutputOptions")
        val out = options.file
        val heard = Mic.heard(ms)
        out.writeBytes(heard)
        // What the camera saw: one H.264 track that MediaExtractor reads, and the codec that takes its frames
        // (it copies them through; Robolectric's decoders give no output images); then what the mic heard.
        val copy = ShadowMediaCodec.CodecConfig(65_536, 65_536) { i, o -> o.put(i) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(out.path), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64), ByteArray(4096) { it.toByte() })
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(out.path), MediaFormat.createAudioFormat("audio/raw", Mic.RATE, 1), heard.copyOfRange(44, heard.size))
        val stats = RecordingStats.of(ms * 1_000_000, out.length(), AudioStats.of(AudioStats.AUDIO_STATE_ACTIVE, null, 0.0, 0))
        val e = VideoRecordEvent.finalize(options, stats, OutputResults.of(Uri.fromFile(out)))
        val deliver = { get<java.util.concurrent.Executor>("getListenerExecutor").execute { get<androidx.core.util.Consumer<VideoRecordEvent>>("getEventListener").accept(e) } }
        late?.add(deliver) ?: deliver()
    }

    companion object {
        /** Recordings started and not stopped yet, on any camera. */
        var running = 0
        /** Set by a test: each Finalize waits here and goes out once the next recording has started (a slow encoder's). */
        var late: MutableList<() -> Unit>? = null
    }
}
