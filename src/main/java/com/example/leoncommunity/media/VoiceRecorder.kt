package com.example.leoncommunity.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException
import kotlin.Triple

/**
 * Records one outgoing voice note:
 *  - MediaRecorder writes OGG/Opus on Android 10+ and MPEG-4/AAC below that.
 *  - the amplitude of EVERY poll is kept (not just what's on screen) so the
 *    bar can be resampled to a fixed bar count when recording stops.
 */
class VoiceRecorder(private val ctx: Context) {

    private var recorder: MediaRecorder? = null
    var file: File? = null; private set
    private var startedAt = 0L
    private val levels = ArrayList<Int>()

    /** The OPUS path needs Android 10 (API 29) for the container/encoder. */
    @Throws(IOException::class)
    fun start() {
        val opus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val dir = File(ctx.cacheDir, "outgoing").apply { mkdirs() }
        // The timestamp keeps names unique, and the extension matches the container.
        val f = File(dir, "voice-${System.currentTimeMillis()}.${if (opus) "ogg" else "m4a"}")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else
            @Suppress("DEPRECATION") MediaRecorder()
        // MediaRecorder requires this order: source, output format, then encoder settings and
        // output file, before prepare().
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setAudioChannels(1)
        if (opus) {
            // Opus @ 24 kbit/s, 48 kHz.
            r.setOutputFormat(MediaRecorder.OutputFormat.OGG)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
            r.setAudioEncodingBitRate(24_000)
            r.setAudioSamplingRate(48_000)
        } else {
            // AAC @ 32 kbit/s, 22.05 kHz mono.
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(32_000)
            r.setAudioSamplingRate(22_050)
        }
        r.setOutputFile(f.absolutePath)
        try {
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            throw e
        }
        recorder = r
        file = f
        // Taken after start() so prepare time isn't counted.
        startedAt = SystemClock.elapsedRealtime()
        levels.clear()
    }

    /** 0f..1f polled live; every value is written to `levels` for the final bar. */
    fun level(): Float {
        // maxAmplitude reports the peak since the previous call; a failed read counts as silence.
        val a = try { recorder?.maxAmplitude ?: 0 } catch (_: Exception) { 0 }
        // 22000 counts as full scale, and bars run 0..31: 11000 gives 0.5, stored as 15.
        val l = (a / 22_000f).coerceIn(0f, 1f)
        levels.add((l * 31).toInt())
        return l
    }

    fun elapsedMs(): Long = if (recorder == null) 0 else SystemClock.elapsedRealtime() - startedAt

    /**
     * Stops and finalises the file. Returns `(file, durationMs, levels×[BARS])`
     * or null if it was too short to count as a message (or stopping failed).
     */
    fun stop(): Triple<File, Long, List<Int>>? {
        // Read before stopping, since elapsedMs() returns 0 once recorder is cleared.
        val dur = elapsedMs()
        var ok = false
        // A failed stop means the file has no usable audio, so it's discarded below.
        try { recorder?.stop(); ok = true } catch (_: Exception) { ok = false }
        recorder?.release(); recorder = null
        val f = file
        // Anything under 600 ms, or a failed stop, deletes the file and returns null.
        return if (ok && f != null && dur >= 600)
            Triple(f, dur, downsample(levels)) else { f?.delete(); null }
    }

    fun cancel() {
        try { recorder?.stop() } catch (_: Exception) {}
        recorder?.release(); recorder = null
        file?.delete(); file = null
    }

    companion object {
        const val BARS = 48
        /** Resamples the polled levels to exactly [BARS] bars, each the peak of its slice. */
        fun downsample(src: List<Int>): List<Int> {
            // No polls gives a flat row of low bars.
            if (src.isEmpty()) return List(BARS) { 2 }
            return List(BARS) { i ->
                val a = src.size * i / BARS
                val b = (src.size * (i + 1) / BARS).coerceAtLeast(a + 1).coerceAtMost(src.size)
                src.subList(a, b).maxOrNull() ?: 0
            }
        }
    }
}
