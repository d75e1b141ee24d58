package com.example.leoncommunity.ui

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Plays the Voice Lab's clips (mono float PCM), one at a time. */
object LabPlayer {
    private var track: AudioTrack? = null

    /** Plays [y] at [rate] Hz, stopping whatever played before; [onDone] runs when it has played through. */
    fun play(y: FloatArray, rate: Int, onDone: () -> Unit) {
        stop()
        if (y.isEmpty()) { onDone(); return }
        // 16-bit little-endian PCM
        val pcm = ByteBuffer.allocate(y.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { for (v in y) putShort((v.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }.array()
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size).build()
        t.write(pcm, 0, pcm.size)
        t.setNotificationMarkerPosition(y.size - 1)
        t.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            override fun onMarkerReached(tr: AudioTrack?) { if (track === tr) { stop(); onDone() } }
            override fun onPeriodicNotification(tr: AudioTrack?) {}
        })
        t.play()
        track = t
    }

    fun stop() {
        val t = track ?: return
        track = null
        try { t.stop(); t.release() } catch (_: Exception) {
            // already stopped or released
        }
    }
}
