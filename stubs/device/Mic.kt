/*
 * Stand-in for the phone's microphone and media player as MediaRecorder and MediaPlayer meet them
 * (Robolectric's own shadows record nothing and play nothing they are not told of). The recorder
 * hears a hummed tone that swells and fades: its peaks are what getMaxAmplitude reports, and stop()
 * writes what was heard, for as long as it recorded, as a 16 kHz WAV file at the output path, which
 * MediaExtractor then reads as a phone's does: one raw 16-bit track. The
 * player knows a WAV file's length from its header (anything else plays for 3 s) and otherwise
 * plays as Robolectric's player does, at the speed it is set to. Tests take both with
 * @Config(shadows = [Mic::class, Speaker::class]).
 */
package stubs.device

import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

@Implements(MediaRecorder::class)
class Mic : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() { super.start(); startedAt = SystemClock.uptimeMillis() }

    /** The loudest the tone was since the previous call (now, as the tone changes slowly). */
    @Implementation
    fun getMaxAmplitude(): Int = (abs(envelope((SystemClock.uptimeMillis() - startedAt) / 1000.0)) * 30_000).toInt()

    @Implementation
    override fun stop() {
        super.stop()
        outputPath?.let {
            val wav = heard(SystemClock.uptimeMillis() - startedAt)
            File(it).writeBytes(wav)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(it), MediaFormat.createAudioFormat("audio/raw", RATE, 1), wav.copyOfRange(44, wav.size))
        }
    }

    companion object {
        const val RATE = 16_000
        private fun envelope(t: Double) = 0.2 + 0.8 * abs(sin(PI * t / 1.3))

        /** [ms] of what the microphone hears, as a WAV file. */
        fun heard(ms: Long): ByteArray {
            val n = (RATE * ms / 1000).toInt()
            val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
            for (i in 0 until n) {
                val t = i.toDouble() / RATE
                b.putShort((envelope(t) * sin(2 * PI * 220 * t) * 30_000).toInt().toShort())
            }
            return b.array()
        }

        /** The length of a WAV file from its header; 3 s for anything else. */
        fun durationMs(path: String): Int = runCatching {
            RandomAccessFile(path, "r").use { f ->
                val h = ByteArray(44).also { f.readFully(it) }
                check(String(h, 0, 4) == "RIFF")
                val bb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
                (bb.getInt(40).toLong() * 1000 / bb.getInt(28)).toInt()
            }
        }.getOrDefault(3_000)
    }
}

@Implements(MediaPlayer::class)
class Speaker : ShadowMediaPlayer() {
    private var params = PlaybackParams()

    @Implementation
    override fun setDataSource(path: String) {
        if (!File(path).exists()) throw java.io.IOException("$path: no such file")
        addMediaInfo(DataSource.toDataSource(path), MediaInfo(Mic.durationMs(path), 0))
        super.setDataSource(path)
    }

    @Implementation
    fun setPlaybackParams(p: PlaybackParams) { params = p }

    @Implementation
    fun getPlaybackParams(): PlaybackParams = params
}
