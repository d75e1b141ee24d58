/*
 * Drives the Voice Lab and voice messages sent with a disguise voice under Robolectric. An
 * AudioRecord source feeds a fixed 1.6 s harmonic tone, and every AudioTrack write is captured
 * into one shared sample list. Each lab test signs in and opens the lab with chosen model files
 * copied in. It then records the tone with the lab's mic button and checks what was shown and what
 * was played. playedNow drains everything captured so far, so tests call it before the action
 * under test. Setup and teardown reset accounts, and teardown switches off the saved disguise
 * setting.
 */
package com.example.leoncommunity.media

import android.Manifest
import android.media.MediaFormat
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.example.leoncommunity.Accounts
import com.example.leoncommunity.Screen
import com.example.leoncommunity.TestBackend
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.ui.Uploads
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import stubs.device.Mic

/** The Voice Lab from the drawer, and voice messages sent with a disguise voice. */
@RunWith(RobolectricTestRunner::class)
class VoiceLabTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Sample rate of the recorded take; 16000 * 8 / 5 gives the 25600 samples of the phrase.
     */
    private val rate = 16000
    /** 1.6 s of a 120 Hz buzz, like a low speaking voice, as 16-bit samples. */
    private val phrase = ShortArray(rate * 8 / 5) { i -> ((1..12).sumOf { h -> sin(2 * PI * 120 * h * i / rate) / h } * 6000).toInt().toShort() }
    /** What the app played, as 16-bit samples. */
    private val played = ArrayList<Short>()
    /**
     * Decodes each written buffer as little-endian 16-bit samples; the lock is shared with
     * playedNow so a read never sees a half-appended buffer.
     */
    private val listen = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        synchronized(played) { while (b.hasRemaining()) played.add(b.get()) }
    }

    @Before fun start() { Accounts.reset(); ShadowAudioTrack.addAudioDataListener(listen) }
    /**
     * Disabling VoiceFx matters because the setting lives in the app's settings and would
     * otherwise carry into the next test.
     */
    @After fun end() { ShadowAudioTrack.removeAudioDataListener(listen); VoiceFx.setEnabled(app, false); Accounts.reset() }

    /**
     * Returns and clears what was captured, so each call yields only what was played since the
     * previous one.
     */
    private fun playedNow() = synchronized(played) { played.toShortArray().also { played.clear() } }

    /** Signs in from the launcher and opens the Voice Lab from the drawer. */
    private fun lab(vararg models: String): Screen {
        val dir = VoiceLab.dir(app).apply { mkdirs() }
        // Copies each named model from the test resources into the lab's folder before launch; a
        // missing resource fails at the `!!`.
        for (m in models) javaClass.getResourceAsStream("/voicelab/$m")!!.use { File(dir, m).outputStream().use(it::copyTo) }
        val s = Screen.launch().signIn(TestBackend.newUser("Vera").second)
        s.click("Menu")
        s.click("Voice Lab")
        s.waitFor("Compare voice models on this phone")
        return s
    }

    /** Records [phrase] from the microphone with the lab's mic button. */
    private fun record(s: Screen) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Once the phrase is used up, the source sleeps 5 ms and returns no samples, so
                // the app's read loop does not spin.
                if (at == phrase.size) { Thread.sleep(5); return 0 }
                val k = minOf(n, phrase.size - at)
                System.arraycopy(phrase, at, a, off, k); at += k
                return k
            }
        })
        // The mic button is the first clickable node below the "> voicelab --record" line; it is
        // looked up afresh on each call.
        fun mic() = s.nodes().first {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInWindow.top > s.find("> voicelab --record")!!.boundsInWindow.bottom
        }
        mic().config[SemanticsActions.OnClick].action!!()
        // The first click starts recording; the second stops it only after all 25600 samples have
        // been read.
        s.waitUntil("the phrase recorded") { at == phrase.size }
        mic().config[SemanticsActions.OnClick].action!!()
        s.waitFor("1.6 s recorded · say it in Persian too")
    }

    @Test
    fun voiceLabOpensFromTheDrawerWithEveryModel() {
        val s = lab()
        s.waitFor("Tap and say a sentence")
        for (m in listOf("Current (OpenVoice V2)", "LLVC", "RVC v2", "Seed-VC · male voice", "Seed-VC · female voice")) s.waitFor(m)
    }

    @Test
    fun recordAPhraseAndPlayTheOriginal() {
        val s = lab()
        record(s)
        playedNow()
        s.click("Original")
        val y = playedNow()
        // Discarding playback first leaves only the Original playback, which must match the take
        // sample for sample within one step.
        assertEquals(phrase.size, y.size)
        for (i in phrase.indices) assertEquals("the take as it was recorded", phrase[i].toDouble(), y[i].toDouble(), 1.0)
    }

    @Test
    fun newVoiceRendersTheTakeAtAPitchOfTheChosenBandAndPlaysIt() {
        // Four base speakers for the mix.
        VoiceLab.dir(app).mkdirs()
        // Writes 4 * 256 little-endian floats (4096 bytes), each (i % 7) / 7, e.g. i = 9 gives
        // 2/7.
        File(VoiceLab.dir(app), VoiceLab.BASE_SPK).writeBytes(ByteBuffer.allocate(4 * 256 * 4).order(ByteOrder.LITTLE_ENDIAN)
            .apply { repeat(4 * 256) { putFloat((it % 7) / 7f) } }.array())
        val s = lab(VoiceLab.HUBERT, VoiceLab.BASE_SYNTH)
        record(s)
        playedNow()
        s.click("Woman")
        s.waitUntil("the new voice") { s.texts().any { it.startsWith("$ Woman · ") } }
        // Reads the pitch shown in the result line "$ Woman · <n> Hz · mix #…".
        val hz = Regex("""\$ Woman · (\d+) Hz · mix #""").find(s.texts().first { it.startsWith("$ Woman") })!!.groupValues[1].toFloat()
        // Allows the shown pitch to sit up to 1 Hz below the band's lower end.
        assertTrue(hz in RvcVoice.Kind.WOMAN.hz.start - 1..RvcVoice.Kind.WOMAN.hz.endInclusive)
        val y = playedNow().map { it / 32768f }.toFloatArray()
        // 10 ms of 32 kHz audio per 10 ms frame of the take.
        assertEquals(phrase.size * 2.0, y.size.toDouble(), 640.0)
        // The played audio's measured pitch must be within 5% of the shown pitch.
        assertEquals(hz, VoiceFx.speakingPitch(y, 32000)!!, hz * 0.05f)
        s.waitFor("Play again")
    }

    @Test
    fun onnxConversionShowsItsResultCardWithTheTimeItTook() {
        val s = lab(VoiceLab.LLVC)
        record(s)
        s.click("Convert with all")
        s.waitUntil("LLVC done") { s.texts().any { it.matches(Regex("""streaming · 14 MB · one fixed voice\ndone in \d+ ms""")) } }
        s.waitFor("what the app uses today · 128 MB\nmodel files not on this phone")
        playedNow()
        s.click("Play LLVC")
        s.waitFor("Stop LLVC")
        // The stand-in model inverts and halves the take, 16 samples on.
        val y = playedNow()
        assertEquals(phrase.size, y.size)
        // The last 16 output samples have no input 16 samples later, so they are not checked.
        for (i in 0 until phrase.size - 16) assertEquals(-phrase[i + 16] / 2.0, y[i].toDouble(), 1.0)
    }

    @Test
    @Config(shadows = [Mic::class])
    fun aVoiceMessageGoesToBobInTheChosenDisguiseVoice() {
        // Codecs that pass 16-bit samples through unchanged.
        val same = ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) }
        ShadowMediaCodec.addDecoder("audio/raw", same)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, same)
        // The voice chosen for disguise, kept in the app's settings.
        VoiceFx.setEnabled(app, true)
        VoiceFx.regenerate(app, woman = true, tone = VoiceFx.Tone.HIGH)
        // Alice on screen, in her chat with Bob, holds the mic.
        val bob = Accounts.create("Bob").signIn().also { Accounts.switchTo(null) }
        val (alice, email) = TestBackend.newUser("Alice")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val s = Screen.launch().signIn(email)
        // Bob's message puts him in Alice's chat list so she can open the chat with him.
        bob.run { Api.send(this, alice, "hi Alice") }
        Accounts.switchTo(null)
        s.click("Bob")
        s.idle(5_000)   // no review was asked for in the last 5 s
        s.hold("Record voice message", 1_600)
        // Bob's phone runs only once Alice's upload is done: one install's state at a time.
        s.waitUntil("the voice message to leave", 60_000) {
            // Done once no upload to Bob is pending and Alice's own thread shows the voice message
            // as sent.
            Uploads.of(bob.id).isEmpty() && runBlocking { Api.thread(s.activity, bob.id, network = false) }.messages.any { it.kind == "voice" && it.sent }
        }
        var got: File? = null
        s.waitUntil("Bob to get the voice message", 60_000) {
            bob.sync()
            got = bob.run { Api.thread(this, alice, network = false).messages.lastOrNull { it.kind == "voice" }?.let { Api.mediaFile(this, it.media!!) } }
            // Switching back after each attempt keeps Alice's install active between polls.
            Accounts.switchTo(null)
            got != null
        }
        // Encoded at 48 kHz: the mic's 220 Hz hum is now the voice's pitch.
        val b = ByteBuffer.wrap(got!!.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val heard = FloatArray(b.remaining()) { b.get() / 32768f }
        val plan = VoiceFx.lastPlan!!
        // The plan must have measured the source pitch as 220 Hz within 11 Hz and aimed above 250
        // Hz; the received audio must be within 10% of that target.
        assertEquals(220f, plan.src, 11f)
        assertTrue(plan.target > 250f)
        assertEquals(plan.target, VoiceFx.speakingPitch(heard, 48000)!!, plan.target * 0.1f)
    }
}
