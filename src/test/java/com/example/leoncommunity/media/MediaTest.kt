/*
 * Checks the media helpers under Robolectric with native graphics: photo compression and copying
 * of originals in Attachments, VoicePlayer and its playback service, Waveform bars, the VoiceFx
 * disguise and ModelPack downloads from TestBackend. Each test writes its own input into the app's
 * cache directory. Where decoding is needed, the input is registered with Robolectric's media
 * shadows, and the main looper's clock is advanced by hand so playback moves without real waiting.
 * The download test polls pack state from the test thread while the download runs elsewhere.
 */
package com.example.leoncommunity.media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import com.example.leoncommunity.TestBackend
import com.example.leoncommunity.data.Api
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    /**
     * A getter, so each use fetches the application Robolectric set up for the current test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Runs due main-looper tasks and moves its clock on by ms; VoicePlayer's position follows that
     * clock, which is why 1000 ms of idling reads back as about 1000 ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** [seconds] of a 120 Hz buzz: decaying harmonics, like a low speaking voice. */
    private fun buzz(rate: Int, seconds: Double) = FloatArray((seconds * rate).toInt()) { i ->
        (1..12).sumOf { h -> sin(2 * PI * 120 * h * i / rate) / h }.toFloat() * 0.2f
    }

    @Test
    fun photoIsCompressedUprightWithinItsSideAndOriginalsOverTheCapAreRefused() {
        val src = File(ctx.cacheDir, "camera.jpg")
        val bmp = Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 80, 40)) }
        src.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The 3000×1500 pixels carry a 90-degree EXIF turn, so upright they are 1500×3000; scaled
        // down so the long side is 2048 they become 1024×2048, the size asserted below.
        ExifInterface(src).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }

        val photo = Attachments.compressPhoto(ctx, Uri.fromFile(src))
        // Only the header is decoded, so the size can be read without building the bitmap.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        photo.file.inputStream().use { BitmapFactory.decodeStream(it, null, o) }
        assertEquals("turned upright and bounded to ${Attachments.PHOTO_SIDE}", 1024 to 2048, o.outWidth to o.outHeight)
        assertEquals("image/jpeg" to "camera.jpg", photo.mime to photo.name)
        assertTrue(photo.size < src.length())

        val doc = File(ctx.cacheDir, "notes.txt").apply { writeText("hello") }
        val copy = Attachments.copyOriginal(ctx, Uri.fromFile(doc), Api.MAX_UPLOAD_BYTES)
        assertEquals("hello" to "notes.txt", copy.file.readText() to copy.name)

        // setLength makes a file one byte over the upload cap without writing all its bytes.
        val huge = File(ctx.cacheDir, "film.mkv").also { RandomAccessFile(it, "rw").use { f -> f.setLength(Api.MAX_UPLOAD_BYTES + 1) } }
        // The entry count taken before the refused copy shows that no partial copy stays in the
        // outgoing directory.
        val before = Attachments.outgoing(ctx).list()!!.size
        val e = assertThrows(TooLarge::class.java) { Attachments.copyOriginal(ctx, Uri.fromFile(huge), Api.MAX_UPLOAD_BYTES) }
        assertEquals("film.mkv is 100.0 MB: files up to 100 MB can be sent.", e.message)
        assertEquals("nothing is left behind", before, Attachments.outgoing(ctx).list()!!.size)
    }

    @Test
    fun voicePlayerPlaysPausesSeeksChangesSpeedAndHandsOnAtTheEnd() {
        val f = File(ctx.cacheDir, "voice.ogg").apply { writeBytes(ByteArray(64)) }
        // The shadow player reports a 4000 ms duration for this path; the second argument is its
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), ShadowMediaPlayer.MediaInfo(4000, 0))
        var finished: Long? = null
        // Receives the key that VoicePlayer hands on when a clip plays to its end.
        VoicePlayer.next = { finished = it }

        VoicePlayer.play(ctx, 7L, f, "Ann")
        assertTrue(VoicePlayer.playing && VoicePlayer.isCurrent(7L) && !VoicePlayer.isVideo)
        assertEquals(4000L, VoicePlayer.durationMs)
        idle(1000)
        assertEquals(1000.0, VoicePlayer.positionMs.toDouble(), 150.0)

        VoicePlayer.toggle()
        assertFalse(VoicePlayer.playing)
        // Half of the 4000 ms duration is 2000 ms.
        VoicePlayer.seekTo(0.5f)
        assertEquals(2000L, VoicePlayer.positionMs)
        VoicePlayer.cycleSpeed()
        assertEquals(1.5f, VoicePlayer.speed)

        // The notification's play/pause action goes through the playback service.
        val service = Robolectric.buildService(VoicePlaybackService::class.java, Intent().setAction("toggle")).create()
        // The intent's "toggle" action resumes the paused player.
        service.startCommand(0, 1)
        assertTrue(VoicePlayer.playing)
        assertEquals("Ann", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))

        // From 2000 ms, 2500 ms of clock covers the remaining 2000 ms of audio even at normal
        // speed, so playback must have ended.
        idle(2500)
        assertNull("played to its end", VoicePlayer.key)
        assertEquals(7L, finished)
    }

    @Test
    fun waveformBarsFollowTheLoudnessOfTheAudio() {
        val rate = 16000
        val f = File(ctx.cacheDir, "loud-end.raw").apply { writeBytes(ByteArray(1)) }
        val pcm = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        // One second of 16-bit mono samples: the first half is silence, and the second half is a
        // 440 Hz tone with a peak of 16384.
        for (i in 0 until rate) pcm.putShort(if (i < rate / 2) 0 else (sin(2 * PI * 440 * i / rate) * 16384).toInt().toShort())
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.absolutePath), MediaFormat.createAudioFormat("audio/raw", rate, 1), pcm.array())
        // The decoder copies each input buffer to its output unchanged, so Waveform sees the
        // samples above.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })

        val bars = Waveform.of(f)
        assertEquals(VoiceRecorder.BARS, bars.size)
        // The first 20 bars come from the silent half.
        assertTrue(bars.take(20).all { it == 0 })
        // A peak of 0.5 is 16384 of the recorder's 22000 full scale: 0.74 × 31.
        assertTrue(bars.takeLast(20).all { it == 23 })
        assertFalse(Waveform.isFlat(bars))
        assertTrue(Waveform.isFlat(List(VoiceRecorder.BARS) { 2 }))
        // A file that doesn't exist yields an empty list rather than an exception.
        assertEquals(emptyList<Int>(), Waveform.of(File(ctx.cacheDir, "missing.ogg")))
    }

    @Test
    fun dspDisguiseMovesTheSpeakerToTheVoicesPitchAndTempo() {
        val rate = 16000
        // 1.5 s at 16000 Hz is 24000 samples.
        val x = buzz(rate, 1.5)
        val v = VoiceFx.Voice(woman = true, tone = VoiceFx.Tone.MID, f0 = 210f, body = 0.8f, age = VoiceFx.Age.MIDDLE)
        assertFalse("no native shifter here", NativeVoice.ok)

        val y = VoiceFx.disguise(x, rate, v)
        // The output length is the input length divided by the age's tempo factor.
        assertEquals((x.size / VoiceFx.Age.MIDDLE.tempo).toInt(), y.size)
        assertTrue(VoiceFx.lastEngine.startsWith("psola"))
        val target = VoiceFx.lastPlan!!.target
        // The pitch measured in the output must lie within 10% of the pitch the plan aimed for.
        assertEquals(target, VoiceFx.speakingPitch(y, rate)!!, target * 0.1f)
        assertTrue(y.all { kotlin.math.abs(it) <= 0.97f })
    }

    @Test
    fun modelPackDownloadsResumesAfterACutAndRefusesAWrongChecksum() {
        val backend = TestBackend.use()
        Api.login(ctx, TestBackend.newUser("Packer").second, TestBackend.PASSWORD)
        // A fixed seed gives the same 300000 bytes on every run; the checksum is lowercase hex
        // SHA-256.
        val bytes = java.util.Random(5).let { r -> ByteArray(300_000).also(r::nextBytes) }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        backend.packs.root = File(ctx.cacheDir, "packs").apply {
            // Only v1 and v2 are served; v3 is added later in the test.
            for (v in listOf("v1", "v2")) File(this, "lab-voice/$v/model.bin").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        }
        fun pack(version: String, sum: String) = ModelPack("lab-voice", version, "the lab voice", "LeonTest", "lab-voice",
            false, { false }, listOf(ModelPack.Part("model.bin", bytes.size.toLong(), sum)))
        // Polls every 20 ms for up to 20 s while the pack is still DOWNLOADING.
        fun ModelPack.await() { start(ctx); val t = System.currentTimeMillis() + 20_000; while (state == ModelPack.State.DOWNLOADING && System.currentTimeMillis() < t) Thread.sleep(20) }

        val good = pack("v1", sha)
        // A first download that was cut off after 100 kB.
        File(good.dir(ctx), "model.bin.part").apply { parentFile!!.mkdirs(); writeBytes(bytes.copyOf(100_000)) }
        val sent = backend.packs.sent.get()
        good.await()
        assertEquals(ModelPack.State.READY, good.state)
        // The server's counter of bytes sent grows by 300000 − 100000 = 200000, because the
        // download resumed from the 100000-byte part file.
        assertEquals("only the rest was fetched", 200_000L, backend.packs.sent.get() - sent)
        assertArrayEquals(bytes, File(good.dir(ctx), "model.bin").readBytes())

        // The reversed hex string serves as a wrong checksum for the same bytes.
        val bad = pack("v2", sha.reversed())
        bad.await()
        assertEquals(ModelPack.State.FAILED, bad.state)
        assertEquals("The downloaded file didn't check out — try again.", bad.error)
        // Neither the finished file nor the part file remains after a failed check.
        assertFalse(File(bad.dir(ctx), "model.bin").exists() || File(bad.dir(ctx), "model.bin.part").exists())

        // Paused while it waits to retry (v3 isn't served yet: 404) and started again at once: the
        // paused job winding down must not mark the new download as stopped.
        val again = pack("v3", sha)
        again.start(ctx)
        Thread.sleep(300)
        again.cancel()
        again.start(ctx)
        Thread.sleep(200)
        assertEquals("still downloading", ModelPack.State.DOWNLOADING, again.state)
        // Serving v3 now lets the restarted download finish within await's limit.
        File(backend.packs.root, "lab-voice/v3/model.bin").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        again.await()
        assertEquals(ModelPack.State.READY, again.state)
    }
}
