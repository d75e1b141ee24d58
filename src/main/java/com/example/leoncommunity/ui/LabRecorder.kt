/*
 * Records 16 kHz mono 16-bit microphone audio into memory as a list of short chunks, which stop
 * joins into one float array. start first ends any take already running and clears the chunks,
 * then starts a reader thread that keeps reading for as long as rec still points at its own
 * recorder. stop clears rec, which ends that loop, and only then stops the recorder and gathers
 * the samples.
 */
package com.example.leoncommunity.ui

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** The Voice Lab's microphone: 16 kHz mono, held in memory from [start] until [stop]. */
class LabRecorder {
    private var rec: AudioRecord? = null
    private var reader: Thread? = null
    private val taken = ArrayList<ShortArray>()
    /**
     * Written by the reader thread under the lock and read by seconds without it, so it is
     * volatile.
     */
    @Volatile private var count = 0

    /** The caller has checked the RECORD_AUDIO permission. */
    @SuppressLint("MissingPermission")
    fun start() {
        stop()
        synchronized(taken) { taken.clear() }
        count = 0
        val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(RATE / 5 * 2)
        val r = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        // A recorder that fails to start is released before the error reaches the caller, and rec
        // stays null.
        try { r.startRecording() } catch (e: Exception) { r.release(); throw e }
        rec = r
        reader = Thread {
            val buf = ShortArray(RATE / 50)
            while (rec === r) {
                val n = r.read(buf, 0, buf.size)
                if (n > 0) synchronized(taken) { taken.add(buf.copyOf(n)); count += n }
                else if (n < 0) break
            }
        }.apply { start() }
    }

    fun seconds(): Float = count / RATE.toFloat()

    /** Ends the take and returns its samples in -1..1; null when nothing was recording. */
    fun stop(): FloatArray? {
        val r = rec ?: return null
        rec = null
        reader?.join(1000)
        reader = null
        try { r.stop() } catch (_: IllegalStateException) {}
        r.release()
        val all = synchronized(taken) { taken.toList() }
        val out = FloatArray(all.sumOf { it.size })
        var k = 0
        // Dividing by 32768 maps -32768 to -1.0 and 32767 to just under 1.0.
        for (b in all) for (s in b) out[k++] = s / 32768f
        return out
    }

    private companion object { const val RATE = 16000 }
}
