/*
 * Runs HoloCast end to end under Robolectric. The chat's attach options start it, the system's
 * capture consent is answered with ScreenHost.consent(), and ScreenCamService is built by hand
 * from the intent the app started. startHoloCast fills the shared s and alice, so it must run
 * before touch or any lookup on s. ScreenCamService.result and recording are read through
 * companion fields that outlive a test, so result is cleared afterwards.
 */
package com.example.leoncommunity.media

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.example.leoncommunity.Accounts
import com.example.leoncommunity.Screen
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.ui.Uploads
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.screen.EncoderSurface
import stubs.screen.ScreenHost

/** HoloCast from Alice's chat with Bob: the screen recorded with her touches, sent as a video. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EncoderSurface::class])
class ScreenCamTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val bob by lazy { Accounts.create("Bob").signIn().also { Accounts.switchTo(null) } }
    private var alice = 0L
    private lateinit var s: Screen

    @Before fun start() { Accounts.reset(); ScreenHost.microphone() }
    /**
     * result lives on the companion, so a clip left from one test would otherwise show up in the
     * next.
     */
    @After fun end() { ScreenCamService.result.value = null; Accounts.reset() }

    /** Alice on screen in her chat with Bob, HoloCast's rig started from the attach options. */
    private fun startHoloCast() {
        Accounts.aliceInChatWith(bob).let { (id, screen) -> alice = id; s = screen }
        s.click("Attach")
        s.click("HoloCast")
        s.click("Start HoloCast")
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down time and event time are both now; sending the event to the decor view lets whatever
        // the window holds, the touch trail included, see it.
        s.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /** HoloCast started with the overlay and the camera allowed, the consent accepted: its service. */
    private fun record(): ServiceController<ScreenCamService> {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        startHoloCast()
        // The system's capture consent, accepted; the system starts the recording service.
        val ask = shadowOf(s.activity).nextStartedActivityForResult
        shadowOf(s.activity).receiveResult(ask.intent, Activity.RESULT_OK, ScreenHost.consent())
        // Drains the started services until the one for ScreenCamService; first throws if no such
        // start was requested.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == ScreenCamService::class.java.name }
        // Runs onCreate, then onStartCommand with start id 1, on the intent the app itself built.
        return Robolectric.buildService(ScreenCamService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun aHoloCastWithTouchesIsReviewedAndBobGetsItAsAVideo() {
        val svc = record()
        assertTrue(ScreenCamService.recording.value)
        // One at a time: the attach options don't open a second one.
        s.click("Attach")
        s.click("HoloCast")
        s.waitFor("A HoloCast is already recording — stop it from the notification.")
        s.click("OK")
        // A finger drawn across the chat leaves a trail over it.
        touch(MotionEvent.ACTION_DOWN, 100f, 900f); touch(MotionEvent.ACTION_MOVE, 300f, 950f)
        val decor = s.activity.window.decorView as ViewGroup
        // The trail is added as the decor view's last child, so it draws over the chat.
        assertEquals("TrailView", decor.getChildAt(decor.childCount - 1).javaClass.simpleName)
        touch(MotionEvent.ACTION_UP, 300f, 950f)
        val from = System.currentTimeMillis()
        // Real time is waited, which is why the clip's duration is checked against 2000..10000 ms.
        s.waitUntil("two seconds recorded") { System.currentTimeMillis() - from > 2_000 }
        // Stopped from its notification.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.actions?.any { a -> a.title == "Stop" } == true }
        // The Stop action's PendingIntent is unwrapped to its intent and delivered to the same
        // service as start id 2.
        svc.withIntent(shadowOf(n.actions.single { it.title == "Stop" }.actionIntent).savedIntent).startCommand(0, 2)
        s.waitFor("Discard")
        val clip = ScreenCamService.result.value!!
        assertTrue("the clip lasts as long as it recorded: ${clip.durationMs}", clip.durationMs in 2_000..10_000)
        assertTrue(ScreenHost.stopped)
        assertFalse(ScreenCamService.recording.value)
        assertFalse(TouchTrails.active)
        val bytes = clip.file.readBytes()
        s.click("Send")
        // Sending clears the reviewed clip.
        assertNull(ScreenCamService.result.value)
        s.waitUntil("the clip to leave", 60_000) {
            // The clip has left once Bob's upload queue is empty and Alice's local thread holds a
            // sent video message.
            Uploads.of(bob.id).isEmpty() && runBlocking { Api.thread(s.activity, bob.id, network = false) }.messages.any { it.kind == "video" && it.sent }
        }
        var got: Message? = null
        s.waitUntil("Bob to get the clip", 60_000) {
            bob.sync()
            got = bob.run { Api.thread(this, alice, network = false).messages.lastOrNull { it.kind == "video" } }
            // Each poll syncs Bob and then makes no account current again, so Alice's screen keeps
            // running as itself.
            Accounts.switchTo(null); got != null
        }
        // Bob's downloaded file must equal the reviewed clip byte for byte.
        assertArrayEquals(bytes, bob.run { Api.mediaFile(this, got!!.media!!).readBytes() }.also { Accounts.switchTo(null) })
    }

    @Test
    fun theBubbleTappedShowsItsControlsThatMuteTheVoiceAndStop() {
        record()
        val wm = WindowManagerGlobal.getInstance()
        val overlay = wm.viewRootNames.map { wm.getRootView(it) as ViewGroup }
            .single { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        // Child 0 is the bubble and child 1 its control row.
        val controls = overlay.getChildAt(1) as ViewGroup
        fun control(text: String) = (0 until controls.childCount).map { controls.getChildAt(it) as TextView }.single { it.text == text }
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point and time form a tap, not a drag.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) overlay.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, a, 20f, 20f, 0))
        assertEquals(View.VISIBLE, controls.visibility)
        control("Voice on").performClick()
        // single throws unless the button now reads "Voice off", so this lookup alone checks the
        // relabel.
        control("Voice off")
        control("Stop").performClick()
        s.waitFor("Discard")
        // Stopping removes the overlay from the window manager.
        assertFalse(overlay.isAttachedToWindow)
        s.click("Discard")
        s.waitUntil("the review to close") { s.find("Discard") == null }
        assertNull(ScreenCamService.result.value)
    }

    @Test
    fun withoutTheOverlayPermissionItsPromptOpensTheSettings() {
        ShadowSettings.setCanDrawOverlays(false)
        startHoloCast()
        s.waitFor("HoloCast floats over other apps")
        s.click("Open settings")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.action)
        assertEquals("package:${app.packageName}", i.dataString)
        // With the prompt shown instead, no recording started.
        assertFalse(ScreenCamService.recording.value)
    }
}
