package com.example.leoncommunity.call

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import com.example.leoncommunity.Account
import com.example.leoncommunity.Accounts
import com.example.leoncommunity.Screen
import com.example.leoncommunity.TestBackend
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.e2e.LocalDb
import com.example.leoncommunity.live.IncomingCall
import com.example.leoncommunity.live.LiveSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/**
 * Calls from MainActivity. One install's app is on screen; the other account's phone runs its
 * app code as that install beside it, and its call screen is the engine that screen hosts (one
 * process holds one install's call screen).
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val calls get() = TestBackend.server.calls
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The call engines of the other phone (null: a guest's browser) to hang up at the end. */
    private val peers = ArrayList<Pair<Account?, CallEngine>>()

    @Before fun start() {
        Accounts.reset()
        IncomingCall.dismiss(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After fun end() {
        // The app's call screens hang up as the app's install.
        Accounts.switchTo(null); Screen.close()
        for ((who, e) in peers) who?.run { e.stop() } ?: e.stop()
        scope.cancel(); Accounts.reset()
        TestBackend.server.iceDown = false
        ShadowChoreographer.setPaused(false)
    }

    private inline fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(20) }
    }

    /** The app's main screen (the install on screen). */
    private var main: Screen? = null

    /** This account's phone does [block] while the app on screen waits in the background (its
     *  poll and live connection would run as whichever install is current); then the app's own
     *  install is back on screen. */
    private fun <T> Account.phone(block: suspend Context.() -> T): T {
        main?.controller?.pause()?.stop()
        LiveSocket.stop()
        Thread.sleep(200)
        return run(block).also { Accounts.switchTo(null); main?.controller?.restart()?.resume() }
    }

    private fun launch(email: String) = Screen.launch().signIn(email).also { main = it }

    /** [who]'s chat with [peer] in its chats list, once [cond] holds for it. */
    private fun Account.chatWith(peer: Long, cond: (Contact) -> Boolean): Contact = phone {
        var c: Contact? = null
        until("$name's chat") { c = Api.contacts(this).firstOrNull { it.id == peer }?.takeIf(cond); c != null }
        c!!
    }

    /** [who]'s call screen joins [room], as answering does. */
    private fun Account?.joins(room: String, video: Boolean, peer: String = "", hostKey: String? = null): CallEngine =
        CallEngine(this?.ctx ?: app, scope).also {
            peers += this to it
            it.start(room, this?.let { a -> Api.peerId(a.ctx) } ?: peer, this?.name ?: "Gus", emptyList(), video, hostKey)
        }

    /** The activity of [cls] the app started last, on screen. */
    private fun <A : ComponentActivity> Screen.started(cls: Class<A>): Screen {
        var i: Intent? = null
        waitUntil("${cls.simpleName} started") {
            i = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; i != null
        }
        return Screen.open(cls, i!!)
    }

    private lateinit var bob: Account
    private var alice = 0L

    /** Alice's app on screen with Bob's chat in her list; Bob's phone signed in beside it. */
    private fun aliceWithBob(): Screen {
        bob = Accounts.create("Bob").signIn()
        Accounts.switchTo(null)
        val (id, email) = TestBackend.newUser("Alice")
        alice = id
        val s = launch(email)
        bob.phone { Api.send(this, alice, "hi") }
        // The server stamps a message to the second: a call row from Alice sorts after Bob's "hi"
        // (stamped to the millisecond on his phone) only from the next second on.
        Thread.sleep(1000)
        s.waitFor("Bob")
        return s
    }

    /** Alice calls Bob from his chat: her call screen. */
    private fun Screen.callBob(video: Boolean): Screen {
        click("Bob")
        click(if (video) "Video call" else "Voice call")
        return started(CallActivity::class.java)
    }

    /** Bob's phone gets the call row that rings it, once Alice's app has sent it (its poll sends
     *  again what did not leave at once): its room. */
    private fun bobRings(): Contact {
        main!!.waitUntil("Alice's call row sent") { LocalDb.get(app).long("SELECT COUNT(*) FROM outbox") == 0L }
        return bob.chatWith(alice) { it.lastKind?.startsWith("call_") == true }
    }

    private fun connected(e: CallEngine) = e.state.status == CallStatus.CONNECTED

    /** The call's elapsed time on screen ("0:03"). */
    private fun Screen.timer() = texts().firstOrNull { Regex("""\d+:\d\d""").matches(it) }

    private fun tray() = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.map { it.notification }

    @Test
    fun aStartsAVoiceCallFromTheChat() {
        val s = aliceWithBob()
        val call = s.callBob(video = false)
        call.waitFor("Bob")
        call.waitFor("Requesting…")
        assertTrue(call.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val row = bobRings()
        assertEquals("call_voice", row.lastKind)
        val placed = calls.call(row.lastRoom!!)!!
        assertEquals(listOf(alice, bob.id, false), listOf(placed.caller, placed.callee, placed.video))
        call.waitUntil("Alice in the room") { calls.roomPeers(placed.code)!!.first.size == 1 }
    }

    /** Bob's app on screen (his phone locked), Alice's phone calling him: her call screen, ringing in the room. */
    private fun bobCalledByAlice(): Pair<Screen, CallEngine> {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // The ringing screen animates for good: frames come only as the test's clock moves.
        ShadowChoreographer.setPaused(true)
        val a = Accounts.create("Alice").signIn()
        Accounts.switchTo(null)
        val (id, email) = TestBackend.newUser("Bob")
        val s = launch(email)
        val info = a.phone { Api.startCall(this, id, false) }
        return s to a.joins(info.code, false)
    }

    @Test
    fun bSeesTheIncomingCallScreenAndARingingNotification() {
        val (s, a) = bobCalledByAlice()
        val incoming = s.started(IncomingCallActivity::class.java)
        assertTrue(incoming.activity.intent.getBooleanExtra("ring", false))
        incoming.waitFor("Incoming voice call")
        incoming.waitFor("Alice")
        incoming.waitFor("Swipe to answer")
        val n = tray().single { it.category == Notification.CATEGORY_CALL }
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Incoming voice call", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(2, n.actions.size)
        // Alice's call screen hears it ring.
        s.waitUntil("ringing at Alice") { a.state.peerRinging }
    }

    /** Bob taps Answer on the ringing notification. */
    private fun Screen.answerFromTray() =
        deliver(shadowOf(tray().single { it.category == Notification.CATEGORY_CALL }.actions.single { it.title.toString() == "Answer" }.actionIntent).savedIntent)

    @Test
    fun bAnswersAndBothReachConnected() {
        val (s, a) = bobCalledByAlice()
        val incoming = s.started(IncomingCallActivity::class.java)
        incoming.answerFromTray()
        val call = s.started(CallActivity::class.java)
        call.waitUntil("connected on Bob's screen") { call.timer() != null }
        call.waitUntil("connected at Alice") { connected(a) }
        assertTrue(incoming.activity.isFinishing)
        assertTrue(tray().none { it.category == Notification.CATEGORY_CALL })
    }

    @Test
    fun bAnswersButTheCallCannotStartAndIsToldSo() {
        TestBackend.server.iceDown = true
        val (s, _) = bobCalledByAlice()
        val incoming = s.started(IncomingCallActivity::class.java)
        incoming.answerFromTray()
        incoming.waitUntil("the incoming screen closed") { incoming.activity.isFinishing }
        assertEquals("Couldn't start the call", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun muteSpeakerAndCameraTogglesChangeTheEngineState() {
        val s = aliceWithBob()
        val call = s.callBob(video = true)
        // A video call starts unmuted, on the speaker, camera on, front camera.
        call.click("Mute")
        call.waitFor("Unmute")
        call.click("Speaker off")
        call.waitFor("Speaker on")
        call.click("Turn camera off")
        call.waitFor("Turn camera on")
        call.click("Switch to rear camera")
        call.waitFor("Switch to front camera")
        call.click("Unmute")
        call.waitFor("Mute")
    }

    /** Alice's guest-call link from the drawer, her call screen waiting on it, and a guest's
     *  browser opening the link: it knocks until Alice lets it in. */
    private fun guestLetIn(chat: Boolean): Pair<Screen, CallEngine> {
        val (_, email) = TestBackend.newUser("Alice")
        val s = launch(email)
        s.click("Menu")
        s.click("Call without the app")
        s.click("Voice link")
        val call = s.started(CallActivity::class.java)
        call.waitFor("Waiting for your guest…")
        val url = call.texts().first { "/g/" in it }
        val code = url.substringAfterLast("/g/")
        // The browser's page opens the chat channel too; a key that is not the host's knocks all the same.
        val guest = (null as Account?).joins(code, false, peer = "guest-1", hostKey = if (chat) "not-the-host" else null)
        call.waitFor("is knocking · from a browser")
        assertEquals(listOf("guest-1"), calls.roomPeers(code)!!.second)
        call.waitFor("Gus")
        call.click("LET IN")
        call.waitUntil("the guest connected") { connected(guest) && call.timer() != null }
        return call to guest
    }

    @Test
    fun aGuestFromTheDrawersLinkKnocksAndTheHostAdmits() {
        val (call, guest) = guestLetIn(chat = false)
        assertTrue(guest.state.peerPresent)
        assertEquals(0, call.count("LET IN"))
    }

    @Test
    fun inCallChatCarriesALineFromAToB() {
        val (call, guest) = guestLetIn(chat = true)
        call.click("Chat")
        call.type("Message your guest…", "can you hear me?")
        call.click("Send")
        call.waitUntil("the line at the guest") { guest.state.chat.isNotEmpty() }
        val line = guest.state.chat.single()
        assertEquals(listOf("can you hear me?", "Alice", false), listOf(line.text, line.name, line.mine))
        call.waitFor("can you hear me?")
    }

    @Test
    fun aHangsUpAndBothChatsShowTheCallRowWithItsDuration() {
        val s = aliceWithBob()
        val call = s.callBob(video = false)
        val room = bobRings().lastRoom!!
        val b = bob.joins(room, false)
        call.waitUntil("two seconds connected") { connected(b) && call.timer()?.let { it >= "0:02" } == true }
        call.click("End call")
        call.end()
        call.waitUntil("Bob's call screen ended") { b.state.status == CallStatus.ENDED }
        call.waitUntil("Alice's end on the server") { calls.call(room)!!.ends == 1 }
        bob.phone { b.stop(); until("Bob's end on the server") { calls.call(room)!!.ends == 2 } }
        s.click("Back")
        s.waitUntil("Alice's call row") { s.texts().any { Regex("""Outgoing call · 0:0[2-9]""").matches(it) } }
        val row = bob.chatWith(alice) { it.lastEnded == true }
        assertTrue(row.lastBody!!, Regex("""ok\|[2-9]""").matches(row.lastBody!!))
    }

    @Test
    fun bDeclinesAndASeesItDeclined() {
        val s = aliceWithBob()
        val call = s.callBob(video = false)
        val row = bobRings()
        // Bob's phone rings and he taps Decline on the notification. (Alice's call screen, up in
        // this same process, would keep his poller from ringing: he rings as the poller does.)
        bob.phone {
            IncomingCall.ring(this, row, video = false, code = row.lastRoom!!)
            tray().single { it.category == Notification.CATEGORY_CALL }.actions.single { it.title.toString() == "Decline" }.actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            until("the decline on the server") { calls.call(row.lastRoom!!)!!.ends == 1 }
        }
        call.waitFor("Call declined")
        call.waitUntil("Alice's call screen closed") { call.activity.isFinishing }
        assertEquals("decline", calls.call(row.lastRoom!!)!!.reason)
    }

    @Test
    fun aCallNobodyAnswersEndsAsMissed() {
        val s = aliceWithBob()
        val call = s.callBob(video = false)
        val room = bobRings().lastRoom!!
        // The caller gives up after a minute.
        call.waitUntil("the ring timed out", 75_000) { call.activity.isFinishing }
        call.end()
        call.waitUntil("Alice's end on the server") { calls.call(room)!!.ends == 1 }
        assertEquals("noanswer", calls.call(room)!!.reason)
        s.click("Back")
        s.waitFor("No answer")
        assertEquals("noanswer|0", bob.chatWith(alice) { it.lastEnded == true }.lastBody)
    }

    @Test
    fun aVideoCall() {
        val s = aliceWithBob()
        val call = s.callBob(video = true)
        val row = bobRings()
        assertEquals("call_video", row.lastKind)
        assertTrue(calls.call(row.lastRoom!!)!!.video)
        val b = bob.joins(row.lastRoom!!, true)
        call.waitUntil("connected with video both ways") { connected(b) && b.state.remoteJoined }
        // Alice's screen shows Bob's video, with the camera control a video call has.
        call.waitFor("Turn camera off")
    }

    @Test
    fun rejoinAnOngoingCallFromItsPill() {
        val s = aliceWithBob()
        val room = bob.phone { Api.startCall(this, alice, false) }.code
        bob.joins(room, false)
        s.click("Bob")
        // The chats list's row says so too; the pill is the chat's.
        s.tap("Incoming call", 1)
        val call = s.started(CallActivity::class.java)
        call.waitUntil("Alice in Bob's room") { calls.roomPeers(room)!!.first.size == 2 }
    }

    @Test
    fun screenSharingStartsAndStopsInAVideoCall() {
        val s = aliceWithBob()
        val call = s.callBob(video = true)
        call.click("Share screen")
        // The system's capture consent, granted.
        val ask = shadowOf(call.activity).nextStartedActivityForResult
        shadowOf(call.activity).receiveResult(ask.intent, Activity.RESULT_OK, Intent())
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == ScreenShareService::class.java.name }
        val svc = Robolectric.buildService(ScreenShareService::class.java, started).create().startCommand(0, 1)
        call.waitFor("Stop sharing")
        assertEquals("Sharing your screen",
            shadowOf(svc.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        call.click("Stop sharing")
        call.waitFor("Share screen")
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component!!.className == ScreenShareService::class.java.name })
        svc.destroy()
        assertFalse(call.activity.isFinishing)
    }
}
