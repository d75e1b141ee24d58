package com.example.leoncommunity.media

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.leoncommunity.Account
import com.example.leoncommunity.Accounts
import com.example.leoncommunity.Screen
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.ui.Uploads
import com.example.leoncommunity.ui.pipReturn
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import stubs.device.Mic
import stubs.device.Speaker
import stubs.device.VideoScreen

/** Voice and video messages: Alice's app on screen, Bob's phone beside it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class, Speaker::class, VideoScreen::class])
class VoiceMessagesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val bob by lazy { Accounts.create("Bob").signIn().also { Accounts.switchTo(null) } }
    private var alice = 0L
    private lateinit var s: Screen
    private var service: ServiceController<VoicePlaybackService>? = null

    @Before fun start() {
        Accounts.reset()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }
    /** A video the floating player handed back outlives the activity: left set, the next test's chat
     *  would reopen its viewer, spinning for good on a message the new store lacks. */
    @After fun end() { VoicePlayer.stop(); pipReturn.value = null; Recorder.late = null; ProcessCameraProvider.waitFor = null; Accounts.reset() }

    private fun <T> Account.does(block: suspend Context.() -> T): T = run(block).also { Accounts.switchTo(null) }
    private fun Account.chat(): List<Message> { sync(); return does { Api.thread(this, alice, network = false).messages } }
    private fun mine() = runBlocking { Api.thread(s.activity, bob.id, network = false) }.messages

    /** Alice signed in on screen, in her chat with Bob. */
    private fun openBob() = Accounts.aliceInChatWith(bob).let { (id, screen) -> alice = id; s = screen }

    /** Bob's phone records [ms] with the app's recorder and sends it to Alice as a voice message;
     *  the one she got. */
    private fun bobSendsVoice(ms: Long): Message {
        val n = mine().count { it.kind == "voice" }
        bob.does {
            val r = VoiceRecorder(this).apply { start() }
            repeat((ms / 100).toInt()) { SystemClock.sleep(100); r.level() }
            val (f, dur, bars) = r.stop()!!
            Api.sendMedia(this, alice, "voice", f, dur, bars, {})
        }
        s.waitUntil("Alice to get Bob's voice message") { mine().count { it.kind == "voice" } > n }
        return mine().last { it.kind == "voice" }
    }

    /** Bob's 3 s voice message, playing on Alice's phone from her tap on it. */
    private fun bobsVoicePlays(): Message {
        val v = run { openBob(); bobSendsVoice(3_000) }
        s.click("Play")
        s.waitUntil("it to play") { VoicePlayer.key == v.id && VoicePlayer.playing }
        return v
    }

    /** The phone runs the playback service as the app started it; its notification, if shown. */
    private fun notification(): Notification? {
        while (true) {
            val i: Intent = shadowOf(app).nextStartedService ?: break
            val c = service ?: Robolectric.buildService(VoicePlaybackService::class.java).create().also { service = it }
            c.withIntent(i).startCommand(0, 0)
        }
        s.idle()
        return service?.let { shadowOf(it.get()).lastForegroundNotification }
    }

    @Test
    fun holdingTheMicRecordsAVoiceMessageAndSendsIt() {
        openBob()
        s.hold("Record voice message", 1_600)
        val m = bobGets("voice")
        assertTrue("${m.durationMs}", m.durationMs!! in 1_300L..1_700L)
        assertFalse(Waveform.isFlat(m.waveform))
        val wav = bob.does { Api.mediaFile(this, m.media!!) }
        assertEquals(m.durationMs!!.toInt() / 100, Mic.durationMs(wav.path) / 100)
    }

    /** Waits until Alice's [kind] has left and Bob has it. */
    private fun bobGets(kind: String): Message {
        s.waitUntil("the $kind to leave", 60_000) { Uploads.of(bob.id).isEmpty() && mine().any { it.kind == kind && it.sent } }
        var m: Message? = null
        s.waitUntil("Bob to get it", 60_000) { m = bob.chat().lastOrNull { it.kind == kind }; m != null }
        return m!!
    }

    @Test
    fun aTapSwitchesToVideoAndHoldingRecordsARoundVideoNote() {
        openBob()
        s.tap("Record voice message")
        s.hold("Record video message", 1_600)
        val m = bobGets("video_note")
        assertTrue("${m.durationMs}", m.durationMs!! in 1_300L..1_700L)
    }

    @Test
    fun aShortVideoNoteSendsNothingWhileTheLastOneFinishesOrBeforeTheCameraIsReady() {
        openBob()
        s.tap("Record voice message")
        Recorder.running = 0
        Recorder.late = mutableListOf()
        // The first note's Finalize comes in while the second, short one records.
        s.hold("Record video message", 1_600)
        s.hold("Record video message", 400)
        // The third is let go before the camera is found.
        val camera = SettableFuture.create<Unit>()
        ProcessCameraProvider.waitFor = camera
        s.hold("Record video message", 400)
        camera.set(Unit)
        Recorder.late!!.forEach { it() }
        Recorder.late = null
        val m = bobGets("video_note")
        assertTrue("${m.durationMs}", m.durationMs!! in 1_300L..1_700L)
        s.idle(1_000)
        assertEquals(0, Recorder.running)
        assertEquals(1, bob.chat().count { it.kind == "video_note" })
    }

    @Test
    fun aHoldTooShortToRecordSendsNothing() {
        openBob()
        s.hold("Record voice message", 400)
        s.idle(500)
        assertTrue(Uploads.of(bob.id).isEmpty())
        assertTrue(mine().none { it.kind == "voice" })
        assertTrue(File(s.activity.cacheDir, "outgoing").listFiles().orEmpty().none { it.name.startsWith("voice-") })
    }

    @Test
    fun aReceivedVoiceMessagePlaysAndItsNotificationPauses() {
        val v = run { openBob(); bobSendsVoice(3_000) }
        s.click("Play")
        s.waitUntil("the bubble to show progress") { VoicePlayer.key == v.id && s.find("0:01") != null }
        s.waitFor("Pause playing")
        val n = notification()!!
        assertEquals("Pause", n.actions[0].title)
        n.actions[0].actionIntent.send()
        notification()
        assertFalse(VoicePlayer.playing)
        s.waitFor("Resume playing")
        assertEquals("Play", notification()!!.actions[0].title)
    }

    @Test
    fun playbackStoppedBeforeItsServiceRunsStillTakesTheForegroundItWasStartedFor() {
        bobsVoicePlays()
        VoicePlayer.stop()
        // Started with startForegroundService, the service must reach startForeground before it stops.
        val c = Robolectric.buildService(VoicePlaybackService::class.java).create()
        c.withIntent(shadowOf(app).nextStartedService).startCommand(0, 0)
        assertNotNull(shadowOf(c.get()).lastForegroundNotification)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
    }

    @Test
    fun theNextVoiceMessagePlaysOnceOneEnds() {
        openBob()
        val first = bobSendsVoice(1_000)
        val second = bobSendsVoice(1_000)
        s.waitUntil("both voice messages") { s.count("Play") == 2 }
        s.nodes().filter { "Play" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .minBy { it.boundsInWindow.top }.config[SemanticsActions.OnClick].action!!()
        s.waitUntil("the first to play") { VoicePlayer.key == first.id }
        s.waitUntil("the second to follow") { VoicePlayer.key == second.id && VoicePlayer.playing }
    }

    @Test
    fun heldToTheEarTheNewestVoiceMessagePlaysOnTheEarpiece() {
        val sm = app.getSystemService(SensorManager::class.java)
        val proximity = SensorBuilder.newBuilder().setType(Sensor.TYPE_PROXIMITY).setMaximumRange(5f).build()
        shadowOf(sm).addSensor(proximity)
        fun ear(cm: Float) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(cm)).build())
        val v = run { openBob(); bobSendsVoice(3_000) }
        s.waitFor("Play")
        ear(0f)
        s.waitUntil("it to play on the earpiece") { VoicePlayer.key == v.id && VoicePlayer.playing && VoicePlayer.earpiece }
        ear(5f)
        s.waitUntil("it to pause, back on the speaker") { !VoicePlayer.playing && !VoicePlayer.earpiece }
    }

    @Test
    fun aVoiceMessagePlaysOnOverTheChatsAndItsBarOpensItsChat() {
        val v = bobsVoicePlays()
        // Paused, it stays loaded however long the way back takes.
        s.click("Pause playing")
        s.click("Back")
        s.waitFor("Leon Community")
        s.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { " / " in it.text } }
            .config[SemanticsActions.OnClick].action!!()
        s.waitFor("hi Alice")
        assertEquals(v.id, VoicePlayer.key)
    }

    @Test
    fun playbackSpeedChanges() {
        bobsVoicePlays()
        s.click("Playback speed")
        s.waitFor("1.5x")
        assertEquals(1.5f, VoicePlayer.speed)
        s.click("Playback speed"); s.click("Playback speed")
        s.waitFor("1x")
    }

    /** Fingers on the screen: each step (action, x, y) 50 ms after the last, as one gesture. */
    private fun touch(vararg steps: Triple<Int, Float, Float>) {
        val t = SystemClock.uptimeMillis()
        steps.forEach { (a, x, y) -> s.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), a, x, y, 0)); s.idle(50) }
    }

    @Test
    fun aPhotoOpensFullScreenZoomsSwipesToTheNextAndASwipeDownDismissesIt() {
        openBob()
        bob.does {
            val f = File(cacheDir, "p.jpg").apply { outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
            repeat(2) { Api.sendMedia(this, alice, "photo", f, null, emptyList(), {}) }
        }
        s.waitUntil("Bob's two photos") { s.count("Photo") == 2 }
        // The first tap fetches the photo; once it is here, a tap opens it.
        s.waitUntil("the photo to open") { s.find("Opened photo") != null || run { s.tap("Photo"); false } }
        val c = s.waitFor("Opened photo").boundsInWindow.center
        fun tap() = touch(Triple(MotionEvent.ACTION_DOWN, c.x, c.y), Triple(MotionEvent.ACTION_UP, c.x, c.y))
        fun swipe(dx: Float, dy: Float) = touch(Triple(MotionEvent.ACTION_DOWN, c.x, c.y), Triple(MotionEvent.ACTION_MOVE, c.x + dx / 20, c.y + dy / 20), Triple(MotionEvent.ACTION_MOVE, c.x + dx, c.y + dy), Triple(MotionEvent.ACTION_UP, c.x + dx, c.y + dy))
        tap(); tap()
        // Zoomed in, a pull pans the photo instead of dismissing it.
        swipe(0f, 400f); s.idle(1_000)
        assertTrue(s.find("Opened photo") != null)
        tap(); tap()
        swipe(-400f, 0f)
        s.waitUntil("the second photo") { s.texts().any { it.endsWith("2 of 2") } }
        swipe(0f, 400f)
        s.waitUntil("the viewer to close") { s.find("Opened photo") == null }
    }

    /** A video from Bob, opened in Alice's viewer and playing there. */
    private fun bobsVideoPlaysInTheViewer() {
        openBob()
        bob.does { Api.sendMedia(this, alice, "video", File(cacheDir, "v.mp4").apply { writeBytes(ByteArray(2_000)) }, null, emptyList(), {}) }
        VideoScreen.last = null
        // The first tap fetches the video; once it is here, a tap opens it.
        s.waitUntil("the video to open") { s.find("Mini player") != null || run { s.find("Video")?.let { s.tap("Video") }; false } }
        s.waitUntil("the video to play") { VideoScreen.last?.isPlaying == true }
    }

    @Test
    fun aVideoPlaysInTheViewerAndAHoldPlaysItFaster() {
        bobsVideoPlaysInTheViewer()
        val c = s.waitFor("Mini player").boundsInWindow.center
        touch(Triple(MotionEvent.ACTION_DOWN, c.x, c.y + 200))
        repeat(40) { s.idle(20); Thread.sleep(20) }
        s.waitFor("2x")
        assertEquals(2f, VideoScreen.last!!.playbackParams.speed)
        touch(Triple(MotionEvent.ACTION_UP, c.x, c.y + 200))
        assertEquals(1f, VideoScreen.last!!.playbackParams.speed)
    }

    @Test
    fun aPlayingVideoMovesToTheFloatingPlayerAndBack() {
        bobsVideoPlaysInTheViewer()
        s.click("Mini player")
        s.waitUntil("the viewer to close") { s.find("Mini player") == null }
        // A tap on the floating player, which sits 12 dp in from the right and 102 dp up from the bottom.
        val v = s.activity.findViewById<android.view.View>(android.R.id.content)!!
        val d = v.resources.displayMetrics.density
        val at = IntArray(2).also(v::getLocationInWindow)
        val x = at[0] + v.width - 40 * d; val y = at[1] + v.height - 130 * d
        touch(Triple(MotionEvent.ACTION_DOWN, x, y), Triple(MotionEvent.ACTION_UP, x, y))
        s.waitFor("Agrandir")
        assertTrue(VideoPip.active && VideoPip.playing)
        s.click("Agrandir")
        s.waitFor("Mini player")
        assertFalse(VideoPip.active || s.find("Agrandir") != null)
        assertTrue(MusicPlayer.showMiniPlayer)
    }

    @Test
    fun theFloatingPlayerDragsInAWindowShorterThanIt() {
        bobsVideoPlaysInTheViewer()
        // Split screen: the window is shorter than the floating player with its 12 dp margins.
        RuntimeEnvironment.setQualifiers("h140dp"); s.controller.configurationChange(); s.idle()
        s.click("Mini player")
        s.waitUntil("the viewer to close") { s.find("Mini player") == null }
        // A drag down on the player, which reaches 38 dp into the window; a crash on the main
        // thread (which would end the app) is kept and thrown here.
        val v = s.activity.findViewById<android.view.View>(android.R.id.content)!!
        val d = v.resources.displayMetrics.density
        val x = v.width - 40 * d; val y = 10 * d
        var crash: Throwable? = null
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            touch(Triple(MotionEvent.ACTION_DOWN, x, y), Triple(MotionEvent.ACTION_MOVE, x, y + 15 * d), Triple(MotionEvent.ACTION_MOVE, x, y + 30 * d), Triple(MotionEvent.ACTION_UP, x, y + 30 * d))
        } finally { Thread.currentThread().uncaughtExceptionHandler = null }
        crash?.let { throw it }
        assertTrue(VideoPip.active)
    }
}
