package com.example.leoncommunity.media

import android.annotation.SuppressLint
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import java.io.File

/**
 * HoloCast's encoder: the projected screen, mirrored by a virtual display into an H.264 encoder's
 * input surface, and one AAC track where the microphone and (Android 10+) the phone's own sound are
 * mixed. [mic] and [device] switch either source on and off while recording (a source that is off
 * records silence, so the track never has gaps); the phone's sound is captured from the first time
 * it is switched on. Both go into an MP4 at [file].
 */
class ScreenEncoder(
    private val projection: MediaProjection,
    private val file: File,
    private val width: Int,
    private val height: Int,
    private val dpi: Int,
    @Volatile var mic: Boolean,
    @Volatile var device: Boolean,
) {
    private val video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    private val audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    private val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private var display: VirtualDisplay? = null
    private var micIn: AudioRecord? = null
    private var deviceIn: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var running = false
    private var videoTrack = -1
    private var audioTrack = -1
    private var muxing = false
    private var firstVideoUs = -1L
    private var lastUs = 0L
    private var samples = 0L
    private val bufferSize =
        AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(CHUNK * 4)

    /** Starts encoding on a thread of its own. */
    @SuppressLint("MissingPermission")
    fun start() {
        video.configure(
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, 6_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            },
            null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
        )
        val surface = video.createInputSurface()
        audio.configure(
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            },
            null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
        )
        video.start()
        audio.start()
        display = projection.createVirtualDisplay(
            "HoloCast", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null,
        )
        micIn = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        micIn?.startRecording()
        running = true
        thread = Thread(::loop, "holocast-encoder").apply { start() }
    }

    /** The phone's own sound, opened the first time it is switched on. */
    @SuppressLint("MissingPermission", "NewApi")
    private fun openDevice() = AudioRecord.Builder()
        .setAudioFormat(
            AudioFormat.Builder().setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
        )
        .setBufferSizeInBytes(bufferSize)
        .setAudioPlaybackCaptureConfig(
            AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build(),
        )
        .build().also { it.startRecording() }

    /** Ends the recording, finishes the file and returns its length in milliseconds. */
    fun stop(): Long {
        running = false
        thread?.join()
        display?.release()
        micIn?.run { stop(); release() }
        deviceIn?.run { stop(); release() }
        video.release()
        audio.release()
        if (muxing) muxer.stop()
        muxer.release()
        return lastUs / 1000
    }

    private fun loop() {
        val a = ShortArray(CHUNK)
        val b = ShortArray(CHUNK)
        while (running) {
            feed(a, b, end = false)
            drain(video, end = false)
            drain(audio, end = false)
        }
        feed(a, b, end = true)
        video.signalEndOfInputStream()
        drain(video, end = true)
        drain(audio, end = true)
    }

    /** Reads one chunk from the sources that are on, mixes it and queues it to the AAC encoder. */
    private fun feed(a: ShortArray, b: ShortArray, end: Boolean) {
        if (device && deviceIn == null && deviceAudioSupported()) deviceIn = openDevice()
        val n = micIn?.read(a, 0, CHUNK) ?: 0
        val m = deviceIn?.read(b, 0, CHUNK) ?: 0
        val count = maxOf(n, m, 0)
        // A chunk may take several of the encoder's input buffers; while none is free, what it
        // has encoded is moved on.
        var k = 0
        do {
            val i = audio.dequeueInputBuffer(10_000)
            if (i < 0) { drain(audio, end = false); continue }
            val buf = audio.getInputBuffer(i)!!
            val fit = minOf(count - k, buf.remaining() / 2)
            for (j in k until k + fit) {
                var v = 0
                if (mic && j < n) v += a[j]
                if (device && j < m) v += b[j]
                buf.putShort(v.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            }
            val us = samples * 1_000_000L / RATE
            samples += fit
            k += fit
            audio.queueInputBuffer(i, 0, fit * 2, us, if (end && k >= count) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
        } while (k < count)
    }

    /** Moves what [codec] has encoded into the muxer. At the end it waits for the end of stream, a
     *  second at most after the last output. */
    private fun drain(codec: MediaCodec, end: Boolean) {
        val info = MediaCodec.BufferInfo()
        var idleSince = System.nanoTime()
        while (true) {
            // Only the end waits for output, so the microphone is read again at once.
            val i = codec.dequeueOutputBuffer(info, if (end) 10_000L else 0L)
            when {
                i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (codec === video) videoTrack = muxer.addTrack(codec.outputFormat)
                    else audioTrack = muxer.addTrack(codec.outputFormat)
                    if (videoTrack >= 0 && audioTrack >= 0) { muxer.start(); muxing = true }
                }
                i >= 0 -> {
                    idleSince = System.nanoTime()
                    val track = if (codec === video) videoTrack else audioTrack
                    if (muxing && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        // The surface stamps frames on the system clock; the file starts at zero.
                        if (codec === video) {
                            if (firstVideoUs < 0) firstVideoUs = info.presentationTimeUs
                            info.presentationTimeUs -= firstVideoUs
                        }
                        codec.getOutputBuffer(i)?.let { muxer.writeSampleData(track, it, info) }
                        lastUs = maxOf(lastUs, info.presentationTimeUs)
                    }
                    codec.releaseOutputBuffer(i, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
                !end -> return
                System.nanoTime() - idleSince > 1_000_000_000L -> return
            }
        }
    }

    companion object {
        private const val RATE = 44_100
        private const val CHUNK = 1024

        /** The phone's own sound can be recorded (playback capture) from Android 10 on. */
        fun deviceAudioSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
}
