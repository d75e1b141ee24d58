package com.example.leoncommunity.e2e

import android.content.Context
import com.example.leoncommunity.Account
import com.example.leoncommunity.Accounts
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.Reaction
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two signed-in accounts talking through the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private lateinit var alice: Account
    private lateinit var bob: Account

    @Before fun start() { Accounts.reset(); alice = Accounts.create("Alice").signIn(); bob = Accounts.create("Bob").signIn() }
    @After fun end() = Accounts.reset()

    /** This account's chat with [peer] as the app shows it (marking it read when [open]). */
    private fun Account.thread(peer: Account, open: Boolean = false): List<Message> =
        run { Api.thread(this, peer.id, active = open, network = false).messages }

    private fun Context.outbox() = LocalDb.get(this).long("SELECT COUNT(*) FROM outbox")

    @Test
    fun textReachesThePeerAndReceiptsComeBack() {
        val sent = alice.run { Api.send(this, bob.id, "hello bob").also { Accounts.settle(); assertEquals(0L, outbox()) } }
        assertTrue(sent.mine)
        bob.sync()
        val got = bob.thread(alice).single()
        assertEquals(listOf("hello bob", alice.id, false), listOf(got.body, got.from, got.mine))

        alice.sync()
        assertTrue("delivered", alice.thread(bob).single().let { it.sent && it.delivered && !it.read })
        bob.thread(alice, open = true)
        alice.sync()
        assertTrue("read", alice.thread(bob).single().read)
    }

    @Test
    fun aPhotoIsFetchedOnTheDrainBeforeItIsOpened() {
        bob.run { Api.sendMedia(this, alice.id, "photo", File(cacheDir, "p.jpg").apply { writeBytes(ByteArray(500)) }, null, emptyList(), {}, width = 8, height = 8) }
        alice.sync()
        val photo = alice.thread(bob).single().media!!
        assertEquals(Chat.MediaState.READY, alice.run { Chat.mediaState(this, photo) })
    }

    @Test
    fun contactsShowThePeerWithLastMessageAndUnreadCountUntilOpened() {
        alice.run { Api.send(this, bob.id, "one"); Api.send(this, bob.id, "two") }
        val c = bob.run { Api.contacts(this) }.single()
        assertEquals(listOf(alice.id, "Alice", "two", 2, false), listOf(c.id, c.name, c.lastBody, c.unread, c.lastMine))
        bob.thread(alice, open = true)
        assertEquals(0, bob.run { Api.contacts(this, network = false) }.single().unread)
    }

    @Test
    fun savedMessagesIsAChatWithMyself() {
        alice.run { Api.send(this, alice.id, "note to self"); Accounts.settle() }
        val c = alice.run { Api.contacts(this) }.single()
        assertEquals(listOf(alice.id, true, "note to self", 0), listOf(c.id, c.saved, c.lastBody, c.unread))
        assertTrue(alice.thread(alice).single().let { it.mine && it.sent })
    }

    @Test
    fun aFailedSendStaysQueuedAndTheOfflinePeerGetsItOnItsNextDrain() {
        val base = System.getProperty("leon.api_base")
        alice.run {
            System.setProperty("leon.api_base", "http://127.0.0.1:9/api")
            try { Api.send(this, bob.id, "are you there?"); Accounts.settle() } finally { System.setProperty("leon.api_base", base) }
            assertEquals(1L, outbox())
            assertFalse(Api.thread(this, bob.id, network = false).messages.single().sent)
            Chat.flushOutbox(this)
            assertEquals(0L, outbox())
        }
        bob.sync()
        assertEquals("are you there?", bob.thread(alice).single().body)
    }

    @Test
    fun searchMessagesAndLoadOlderPages() {
        bob.run { listOf("apples", "pears", "green apples").forEach { Api.send(this, alice.id, it) } }
        alice.sync()
        val hits = alice.run { Api.searchMessages(this, "APPLES") }
        assertEquals(listOf("green apples", "apples"), hits.map { it.body })
        assertEquals(listOf("Bob", "Bob"), hits.map { it.peerName })
        assertEquals(0, alice.run { Api.searchMessages(this, "apples", with = alice.id) }.size)
        val page = alice.run { Api.older(this, bob.id, alice.thread(bob).last().id) }
        assertEquals(listOf("apples", "pears"), page.messages.map { it.body })
        assertFalse(page.hasMore)
    }

    @Test
    fun forwardCreditsTheOriginalSender() {
        val carol = Accounts.create("Carol").signIn()
        bob.run { Api.send(this, alice.id, "big news") }
        alice.sync()
        val out = alice.run { Api.forward(this, alice.thread(bob).single().id, listOf(carol.id, alice.id)) }
        assertEquals(listOf("Bob", "Bob"), out.map { it.forwardedFrom })
        carol.sync()
        assertEquals("big news" to "Bob", carol.thread(alice).single().let { it.body to it.forwardedFrom })
    }

    @Test
    fun replyCarriesTheQuote() {
        val orig = alice.run { Api.send(this, bob.id, "lunch at noon?") }
        bob.sync()
        bob.run { Api.send(this, alice.id, "yes", replyTo = bob.thread(alice).single().id, quote = "noon") }
        alice.sync()
        val r = alice.thread(bob).single { it.body == "yes" }.reply!!
        assertEquals(listOf(orig.id, true, "noon", true), listOf(r.id, r.mine, r.text, r.quote))
    }

    @Test
    fun editReachesThePeer() {
        val m = alice.run { Api.send(this, bob.id, "helo") }
        bob.sync()
        alice.run { Api.edit(this, m.id, "hello") }
        bob.sync()
        assertEquals("hello" to true, bob.thread(alice).single().let { it.body to it.edited })
    }

    @Test
    fun deleteForEveryoneReachesThePeerAndDeleteForMeMyOtherDevice() {
        val phone2 = Accounts.linked(alice)
        val (gone, hidden) = alice.run { Api.send(this, bob.id, "oops") to Api.send(this, bob.id, "just mine") }
        bob.sync(); phone2.sync()
        alice.run { Api.delete(this, gone.id, everyone = true); Api.delete(this, hidden.id, everyone = false) }
        assertEquals(0, alice.thread(bob).size)
        bob.sync(); phone2.sync()
        assertEquals(listOf("just mine"), bob.thread(alice).map { it.body })
        assertEquals(0, phone2.thread(bob).size)
    }

    @Test
    fun reactionReachesThePeerAndCanBeTakenBack() {
        alice.run { Api.send(this, bob.id, "cake?") }
        bob.sync()
        val theirs = bob.thread(alice).single()
        bob.run { Api.react(this, theirs.id, "\uD83D\uDC4D") }
        alice.sync()
        assertEquals(listOf(Reaction("\uD83D\uDC4D", 1, false)), alice.thread(bob).single().reactions)
        assertEquals("\uD83D\uDC4D", alice.run { Api.contacts(this, network = false) }.single().reaction)
        bob.run { Api.react(this, theirs.id, "\uD83D\uDC4D") }
        alice.sync()
        assertEquals(emptyList<Reaction>(), alice.thread(bob).single().reactions)
    }

    @Test
    fun pinnedMessageShowsOnBothSidesUntilUnpinned() {
        val m = alice.run { Api.send(this, bob.id, "meeting at 5") }
        assertTrue(alice.run { Api.pinMessage(this, m.id, true) }.pinned)
        bob.sync()
        val page = bob.run { Api.thread(this, alice.id, network = false) }
        assertEquals(listOf("meeting at 5"), page.pinned.map { it.text })
        assertTrue(page.messages.single().pinned)
        alice.run { Api.pinMessage(this, m.id, false) }
        bob.sync()
        assertEquals(0, bob.run { Api.thread(this, alice.id, network = false) }.pinned.size)
    }

    @Test
    fun chatPinMuteAndClearFollowMeToMyOtherDevice() {
        val phone2 = Accounts.linked(alice)
        alice.run { Api.send(this, bob.id, "hi"); Api.pinChat(this, bob.id, true); Api.muteChat(this, bob.id, true) }
        phone2.sync()
        val c = phone2.run { Api.contacts(this) }.single()
        assertEquals(listOf(bob.id, "hi", true, true), listOf(c.id, c.lastBody, c.pinned, c.muted))
        alice.run { Api.clearChat(this, bob.id) }
        phone2.sync()
        assertEquals(0, phone2.run { Api.contacts(this) }.size)
        assertEquals(0, alice.run { Api.contacts(this) }.size)
    }
}
