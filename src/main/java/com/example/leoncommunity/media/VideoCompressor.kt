/*
 * Decides whether a picked video is re-encoded, then does it. prepare reads the bitrate from
 * metadata, and at or below the cutoff it hands the file to Attachments.copyOriginal unchanged.
 * Above it, transcode plays the video track through a decoder that renders onto the H.264
 * encoder's input surface and writes the encoder's output to a muxer, then copies the compressed
 * audio samples into the same file through a second extractor. Any exception from transcode falls
 * back to the original. A finished file over maxBytes is deleted and reported as TooLarge.
 */
package com.example.leoncommunity.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * Videos picked for sending: one over [BITRATE] is re-encoded to H.264 at that bitrate (same
 * picture size, the audio copied as it is); others, and any the device can't re-encode, go as
 * they are.
 */
object VideoCompressor {
    const val BITRATE = 2_500_000
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps cycling through decoder input, decoder
     * output and encoder output rather than blocking on one of them.
     */
    private const val TIMEOUT_US = 10_000L

    /** The video ready to send, at most [maxBytes] long, else [TooLarge]. */
    fun prepare(ctx: Context, uri: Uri, maxBytes: Long): Picked {
        val (name, _, _) = Attachments.describe(ctx, uri)
        // A bitrate that cannot be read counts as 0, so such a video is sent unchanged.
        val bitrate = runCatching {
            val r = MediaMetadataRetriever()
            try { r.setDataSource(ctx, uri); r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull() }
            finally { r.release() }
        }.getOrNull() ?: 0
        // The cutoff is 2_500_000 * 6 / 5 = 3_000_000 bit/s in integer arithmetic, so a 2.8 Mbit/s
        // video is sent unchanged.
        if (bitrate <= BITRATE * 6 / 5) return Attachments.copyOriginal(ctx, uri, maxBytes)
        val out = File(Attachments.outgoing(ctx), "video-${System.nanoTime()}.mp4")
        try {
            transcode(ctx, uri, out)
        } catch (e: Exception) {
            Log.w("LeonMedia", "video compression failed, sending the original: $e")
            out.delete()
            return Attachments.copyOriginal(ctx, uri, maxBytes)
        }
        // The length is read before the delete because a deleted file reports 0.
        if (out.length() > maxBytes) { val n = out.length(); out.delete(); throw TooLarge(name, n) }
        // For example, "clip.mov" becomes "clip.mp4", and a name with no dot keeps its whole text
        // with ".mp4" added.
        return Picked(out, name.substringBeforeLast('.') + ".mp4", "video/mp4", out.length())
    }

    /**
     * A track with no MIME gives an empty string, which matches neither prefix.
     */
    private fun mime(ex: MediaExtractor, i: Int) = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: ""

    /** Decoder → encoder input surface → muxer; then the audio samples are copied across. */
    private fun transcode(ctx: Context, uri: Uri, out: File) {
        val ex = MediaExtractor().apply { setDataSource(ctx, uri, null) }
        // This separate extractor reads the audio from the start after the video loop has already
        // used up ex.
        val audioEx = MediaExtractor().apply { setDataSource(ctx, uri, null) }
        var dec: MediaCodec? = null
        var enc: MediaCodec? = null
        var mux: MediaMuxer? = null
        try {
            val vTrack = (0 until ex.trackCount).first { mime(ex, it).startsWith("video/") }
            // The audio track is optional, so a silent video is still transcoded.
            val aTrack = (0 until ex.trackCount).firstOrNull { mime(ex, it).startsWith("audio/") }
            val inFmt = ex.getTrackFormat(vTrack)
            val w = inFmt.getInteger(MediaFormat.KEY_WIDTH)
            val h = inFmt.getInteger(MediaFormat.KEY_HEIGHT)
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            val e = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { enc = it }
            e.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface must be created after configure and before start.
            val surface = e.createInputSurface()
            e.start()
            val d = MediaCodec.createDecoderByType(mime(ex, vTrack)).also { dec = it }
            // The decoder renders unrotated (a rotation in its format would turn the frames on the
            // encoder's w x h surface); the muxer's orientation hint below carries the rotation.
            d.configure(ex.getTrackFormat(vTrack).apply { setInteger(MediaFormat.KEY_ROTATION, 0) }, surface, null, 0)
            d.start()
            val m = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { mux = it }
            if (inFmt.containsKey(MediaFormat.KEY_ROTATION)) m.setOrientationHint(inFmt.getInteger(MediaFormat.KEY_ROTATION))
            ex.selectTrack(vTrack)
            val info = MediaCodec.BufferInfo()
            var inDone = false; var decDone = false
            var vOut = -1; var aOut = -1
            // Only the encoder's end of stream leaves this loop.
            while (true) {
                if (!inDone) {
                    val ii = d.dequeueInputBuffer(TIMEOUT_US)
                    if (ii >= 0) {
                        val n = ex.readSampleData(d.getInputBuffer(ii)!!, 0)
                        // When readSampleData returns a negative count the samples are used up, so
                        // the decoder is sent its end of stream.
                        if (n < 0) { d.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true }
                        else { d.queueInputBuffer(ii, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                if (!decDone) {
                    val oi = d.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (oi >= 0) {
                        // Rendering hands the frame, with its timestamp, to the encoder's surface.
                        d.releaseOutputBuffer(oi, info.size > 0)
                        // A surface-fed encoder takes no queued buffers, so the decoder's end of
                        // stream reaches it through signalEndOfInputStream.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) { e.signalEndOfInputStream(); decDone = true }
                    }
                }
                val eo = e.dequeueOutputBuffer(info, TIMEOUT_US)
                if (eo == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Every track must be added before the muxer starts.
                    vOut = m.addTrack(e.outputFormat)
                    // The source audio format is added unchanged, so the source's compressed
                    // samples can be written as they are.
                    if (aTrack != null) aOut = m.addTrack(ex.getTrackFormat(aTrack))
                    m.start()
                } else if (eo >= 0) {
                    // vOut stays -1 until the muxer has started. Codec-config buffers are skipped
                    // because the track format added above already holds them.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && vOut >= 0)
                        m.writeSampleData(vOut, e.getOutputBuffer(eo)!!, info)
                    e.releaseOutputBuffer(eo, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // aOut is set only when the encoder reported its format while an audio track existed.
            if (aTrack != null && aOut >= 0) {
                audioEx.selectTrack(aTrack)
                // Each audio sample is read into this 1 MiB buffer at offset 0 and written out
                // before the next read overwrites it.
                val buf = ByteBuffer.allocate(1 shl 20)
                while (true) {
                    val n = audioEx.readSampleData(buf, 0)
                    if (n < 0) break
                    // The extractor's sync flag is passed to the muxer as a key-frame flag.
                    info.set(0, n, audioEx.sampleTime, if (audioEx.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    m.writeSampleData(aOut, buf, info)
                    audioEx.advance()
                }
            }
            // The file is finished only on success. After a throw, the finally block only
            // releases, and prepare deletes the file.
            m.stop()
        } finally {
            // A throw from stop is caught, so release still runs for each object.
            runCatching { dec?.stop() }; dec?.release()
            runCatching { enc?.stop() }; enc?.release()
            runCatching { mux?.release() }
            ex.release(); audioEx.release()
        }
    }
}
