/*
 * Tests notifications, push handling and the live connection, with Alice's app on screen and a
 * second account, Bob, sending from beside it through Accounts. Helpers read the system
 * notification tray, the MessagingStyle lines of a notification and the poller's stored unread
 * counts. PushService and LiveService are built directly with Robolectric and fed RemoteMessages
 * or start commands. Bob's actions run through asBob, which switches back to the app's own install
 * afterwards so the app on screen stays Alice's. Accounts.reset runs before and after each test.
 */
package com.example.leoncommunity

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.live.AppState
import com.example.leoncommunity.live.LivePoller
import com.example.leoncommunity.live.LiveService
import com.example.leoncommunity.live.LiveSocket
import com.example.leoncommunity.live.Push
import com.example.leoncommunity.live.PushService
import com.example.leoncommunity.live.Typing
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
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

/** Notifications, push and the live connection: Alice's app on screen, Bob's phone beside it. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy: Bob's account is created and signed in on first use only, then the app's own install
     * is switched back in.
     */
    private val bob by lazy { Accounts.create("Bob").signIn().also { Accounts.switchTo(null) } }

    @Before fun start() = Accounts.reset()
    @After fun end() = Accounts.reset()

    /** Alice signed in on screen, her live connection up. */
    private fun alice(): Pair<Long, Screen> {
        // Touching bob creates his account before Alice's screen launches rather than in the
        // middle of a test.
        bob
        val (id, email) = TestBackend.newUser("Alice")
        val s = Screen.launch().signIn(email)
        // Waits until the server's realtime side reports Alice online, so Bob's messages can reach
        // her over the live connection.
        s.waitUntil("Alice's live connection") { TestBackend.server.realtime.online(id) }
        return id to s
    }

    /**
     * Pausing and then stopping takes the activity off screen while it stays alive.
     */
    private fun background(s: Screen) = s.controller.pause().stop()

    /** Bob's phone does [block]; then the app's own install is back. */
    private fun asBob(block: suspend Context.() -> Unit) { bob.run(block); Accounts.switchTo(null) }

    private fun bobSends(to: Long, vararg texts: String) = asBob { for (t in texts) Api.send(this, to, t) }

    /**
     * All active notifications in the system tray, as Notification objects.
     */
    private fun tray() = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.map { it.notification }
    /**
     * Keeps the notifications whose EXTRA_TITLE equals t.
     */
    private fun titled(t: String) = tray().filter { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == t }
    /**
     * The !! fails the test when the notification has no MessagingStyle.
     */
    private fun lines(n: Notification) = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { it.text.toString() }
    /**
     * The poller's state holds an "unread" JSON object keyed by peer id; optInt gives 0 for a peer
     * with no entry, so {"12":3} gives unread(12) == 3.
     */
    private fun unread(peer: Long) = JSONObject(LivePoller.state(app).getString("unread", "{}")!!).optInt("$peer")
    /**
     * A data-only push whose type and sender id are both string values.
     */
    private fun push(type: String, sender: Long) = RemoteMessage.Builder("leon@fcm").setData(mapOf("type" to type, "sender" to "$sender")).build()
    /**
     * create() runs the service's onCreate; tests then call onMessageReceived on the returned
     * instance directly.
     */
    private fun pushService() = Robolectric.buildService(PushService::class.java).create().get()

    @Test
    fun aMessageWhileInTheBackgroundNotifiesAndItsTapOpensTheChat() {
        val (alice, s) = alice()
        background(s)
        bobSends(alice, "are you there?")
        s.waitUntil("Bob's notification") { titled("Bob").isNotEmpty() }
        val n = titled("Bob").single()
        assertEquals("are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The activity is brought back to the foreground before the tap's intent is delivered.
        s.controller.restart().resume()
        // The intent saved in the notification's PendingIntent is delivered to the running
        // activity, as a tap would.
        s.deliver(shadowOf(n.contentIntent).savedIntent)
        s.waitFor("Voice call")
        assertEquals(bob.id, AppState.openThreadId)
        s.waitFor("Bob")
    }

    @Test
    fun furtherMessagesStackInTheChatsNotification() {
        val (alice, s) = alice()
        background(s)
        bobSends(alice, "one")
        s.waitUntil("Bob's notification") { titled("Bob").isNotEmpty() }
        bobSends(alice, "two", "three")
        // Exactly one notification from Bob, whose lines are the three messages in order.
        s.waitUntil("three messages in one notification") { titled("Bob").singleOrNull()?.let(::lines) == listOf("one", "two", "three") }
    }

    @Test
    fun noNotificationWhileThatChatIsOpen() {
        val (alice, s) = alice()
        bobSends(alice, "hi")
        // Waits until the poll has counted Bob's first message as unread, so the chats list has
        // his row to open.
        s.waitUntil("the poll saw the first message") { unread(bob.id) == 1 }
        s.click("Bob")
        s.waitFor("Voice call")
        bobSends(alice, "still there?")
        // The open chat reads it at once; the chats list beneath shows it once the poll saw it.
        s.waitUntil("the poll saw the second message") { s.count("still there?") == 2 }
        // The open chat took the message, so the tray has no notification titled Bob.
        assertTrue(titled("Bob").isEmpty())
    }

    @Test
    fun peerTypingShowsInTheOpenChat() {
        val (alice, s) = alice()
        bobSends(alice, "hi")
        s.click("Bob")
        s.waitFor("Voice call")
        asBob { Typing.send(this, alice, "typing") }
        // Matches any text that begins with "typing.", whatever follows it.
        s.waitUntil("typing…") { s.texts().any { it.startsWith("typing.") } }
    }

    @Test
    fun pushesWhileInTheBackgroundShowSealedNotices() {
        // The app is marked as not visible, so the pushes below are handled as in the background.
        AppState.visible = false
        val svc = pushService()
        // Two message pushes and one reaction from the same sender: the messages share a single
        // notice titled with their count, and the reaction gets a notice of its own.
        repeat(2) { svc.onMessageReceived(push("msg", 41)) }
        svc.onMessageReceived(push("react", 41))
        val sealed = titled("2 new messages").single()
        // Tapping the message notice opens the sender's chat: the extra carries the sender id, and
        // reads 0 if it is missing.
        assertEquals(41L, shadowOf(sealed.contentIntent).savedIntent.getLongExtra("open_contact_id", 0))
        assertEquals(1, titled("New reaction").size)
    }

    @Test
    fun anotherPushRunsOnePoll() {
        val (alice, s) = alice()
        background(s)
        LiveSocket.stop() // only the push fetches now
        bobSends(alice, "wake up")
        // With the live socket stopped, nothing has fetched Bob's message yet.
        assertTrue(titled("Bob").isEmpty())
        pushService().onMessageReceived(push("sync", bob.id))
        // The notification is checked straight after the push, with no wait, so the sync push must
        // finish its poll within onMessageReceived.
        assertEquals("wake up", titled("Bob").single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun alwaysOnStartsTheLiveServiceWithItsNotificationAndOffStopsIt() {
        Push.setAlwaysOn(app, true)
        // Turning always-on on starts a service; the shadow application records it.
        val started = shadowOf(app).nextStartedService
        assertEquals(LiveService::class.java.name, started.component!!.className)
        // Builds the started service from that intent and runs onStartCommand with flags 0 and
        // start id 1, which puts it in the foreground.
        val svc = Robolectric.buildService(LiveService::class.java, started).create().startCommand(0, 1)
        assertEquals("Leon Community is connected",
            shadowOf(svc.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        Push.setAlwaysOn(app, false)
        // Turning always-on off stops the same service.
        assertEquals(LiveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        svc.destroy()
    }

    @Test
    fun withoutFirebasePushInitTurnsAlwaysOnOn() {
        // Always-on is off before Push.init runs.
        assertFalse(Push.alwaysOn(app))
        // In this test environment, Push.init switches always-on on and starts LiveService.
        Push.init(app)
        assertTrue(Push.alwaysOn(app))
        assertEquals(LiveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun aChatsNotificationKeepsItsLastEightMessages() {
        // Ten messages, m1 to m10, all with the same timestamp.
        val preview = (1..10).map { "m$it" to "2026-01-01T10:00:00Z" }
        NotificationHelper.showMessage(app, 7, "Bob", null, "B", "#10b981", preview, firstExplain = true)
        // Only the eight most recent remain: m1 and m2 have been dropped.
        assertEquals((3..10).map { "m$it" }, lines(titled("Bob").single()))
    }
}
