/*
 * Drives the chat thread screen under Robolectric, with Alice's app on screen and Bob, and in one
 * test Carol, acting as other accounts whose calls go through Api on their own installs. Each test
 * starts from openBob, which signs Alice in, has the peers greet her, and opens her chat with Bob.
 * Each result is then checked on the screen and on the peer's side, read back through chat().
 * tapTop and menu reach a message's actions in whichever layer lies on top. Accounts.reset runs
 * before and after each test, and JUnit builds a new instance per test, so bob is created afresh
 * each time.
 */
package com.example.leoncommunity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.content.FileProvider
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.ui.SecureShot
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The chat thread screen: Alice's app on screen, Bob's (and Carol's) phone beside it. */
@RunWith(RobolectricTestRunner::class)
class ThreadScreenTest {
    /**
     * Created on first use: the account is made and signed in, then switchTo(null) makes the app's
     * own install current again, so later screen steps run as Alice's app.
     */
    private val bob by lazy { Accounts.create("Bob").signIn().also { Accounts.switchTo(null) } }
    /**
     * Alice's account id, set by openBob; chat() reads Bob's thread with this id, so it means
     * nothing before openBob runs.
     */
    private var alice = 0L
    private lateinit var s: Screen

    @Before fun start() = Accounts.reset()
    @After fun end() = Accounts.reset()

    /** This phone does [block]; then the app's own install is back. */
    private fun <T> Account.does(block: suspend Context.() -> T): T = run(block).also { Accounts.switchTo(null) }

    /** This phone's chat with Alice, after a drain. */
    private fun Account.chat(): List<Message> { sync(); return does { Api.thread(this, alice, network = false).messages } }

    /** Alice signed in on screen; Bob (and [others]) greet her, Bob sends [texts] too; her chat
     *  with Bob open. */
    private fun openBob(vararg texts: String, others: List<Account> = emptyList()): Screen {
        // Touching the lazy property creates and signs in Bob now, before Alice's account exists
        // and her screen launches.
        bob
        val (id, email) = TestBackend.newUser("Alice")
        alice = id
        s = Screen.launch().signIn(email)
        // Bob goes last in others + bob, so his "hi from Bob" is the newest greeting; the fallback
        // on the next lines relies on it when no texts are given.
        for (o in others + bob) o.does { Api.send(this, alice, "hi from ${o.name}") }
        bob.does { for (t in texts) Api.send(this, alice, t) }
        // Each other peer's name must show in Alice's chats list before Bob's chat is opened.
        for (o in others) s.waitFor(o.name)
        s.click("Bob")
        // The last one shows twice: in the chat and, beneath it, in the chats list.
        val last = texts.lastOrNull() ?: "hi from Bob"
        s.waitUntil("\"$last\" in the chat") { s.count(last) == 2 }
        return s
    }

    /** Alice writes [text] and sends it. */
    private fun send(text: String) { s.type("Message", text); s.click("Send"); s.waitFor(text) }

    /** How the pickers name this account (its name also shows in the chats list beneath). */
    private val Account.handle get() = "@" + email.substringBefore('@')

    /** Taps (or long-presses) [text] where it shows on top: the open chat and the pickers lie over
     *  the chats list, whose rows may show the same text. */
    private fun tapTop(text: String, long: Boolean = false) {
        // Picks the tap or long-press action, read later from the matched node or its nearest
        // ancestor that offers it.
        val key = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        var node: SemanticsNode? = null
        s.waitUntil("\"$text\" on top") {
            // lastOrNull takes the match latest in the semantics tree, which these tests treat as
            // the layer on top; node stays null and the wait goes on until some Text entry equals
            // [text] exactly.
            node = s.nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }; node != null
        }
        // The text node itself may carry no click, so the walk goes up through parents; first
        // throws NoSuchElementException if no ancestor has the action.
        generateSequence(node) { it.parent }.first { it.config.getOrNull(key) != null }.config[key].action!!()
        // Lets the screen settle after the action before the caller looks for what it opened.
        s.idle()
    }

    /** Opens the menu of message [text] and picks [action]. */
    private fun menu(text: String, action: String) { tapTop(text); s.click(action) }

    @Test
    fun openingAChatShowsThePeersMessages() {
        openBob("are you there?")
        s.waitFor("hi from Bob")
        // With peer messages shown, the empty-thread placeholder must be absent.
        assertNull(s.find("No messages here yet"))
    }

    @Test
    fun aSentTextIsDelivered() {
        openBob()
        send("hello Bob")
        // last { !it.mine } on Bob's side is the newest message he did not write, here Alice's
        // text.
        s.waitUntil("Bob to get it") { bob.chat().last { !it.mine }.body == "hello Bob" }
        s.waitFor("Delivered")
    }

    @Test
    fun inAChatThatFillsTheScreenNewMessagesShowAtTheEnd() {
        openBob(*Array(30) { "line ${it + 1}" })
        // Each shows twice once in view: in the chat and, beneath it, in the chats list.
        s.type("Message", "Leaving the quay now")
        s.click("Send")
        s.waitUntil("the sent text in view") { s.count("Leaving the quay now") == 2 }
        // The relay's times have whole seconds: a second on, Bob's text is the newest.
        Thread.sleep(1_000)
        bob.does { Api.send(this, alice, "See you there") }
        s.waitUntil("the incoming text in view") { s.count("See you there") == 2 }
        // No jump-to-newest button means the list stayed scrolled to the end for both texts.
        assertNull(s.find("Scroll to the newest"))
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        openBob()
        s.type("Message", "   ")
        // A blank draft offers the microphone, not Send.
        assertNull(s.find("Send"))
        // The field is addressed here by the blank draft it now shows.
        s.type("   ", "not empty")
        s.click("Send")
        s.waitFor("not empty")
        // Only the later text reached Bob, so the blank draft was never sent.
        assertEquals(listOf("not empty"), bob.chat().filter { !it.mine }.map { it.body })
    }

    @Test
    fun replyAnswersTheMessage() {
        openBob("lunch today?")
        menu("lunch today?", "Reply")
        s.waitFor("Reply to Bob")
        send("yes, at one")
        val got = bob.chat().last { !it.mine }
        // A reply carries the answered text with quote false; the Quote test expects true.
        assertEquals(listOf("yes, at one", "lunch today?", false), listOf(got.body, got.reply?.text, got.reply?.quote))
    }

    @Test
    fun closingAReplyKeepsTheTypedDraft() {
        openBob("lunch today?")
        s.type("Message", "maybe at one")
        menu("lunch today?", "Reply")
        // The bar's close button, unlabelled, sits on the row of its title.
        val title = s.waitFor("Reply to Bob").boundsInWindow
        // single demands exactly one match: a clickable node at or to the right of the title's
        // right edge whose vertical span overlaps the title's row; zero or two matches throw.
        s.nodes().single { val b = it.boundsInWindow
            it.config.getOrNull(SemanticsActions.OnClick) != null && b.left >= title.right && b.top <= title.bottom && b.bottom >= title.top
        }.config[SemanticsActions.OnClick].action!!()
        s.waitUntil("the reply bar gone") { s.find("Reply to Bob") == null }
        // The typed draft is still in the field once the reply bar is gone.
        s.waitFor("maybe at one")
    }

    @Test
    fun quoteSendsThePartPicked() {
        openBob("see you at the station")
        menu("see you at the station", "Quote")
        s.waitFor("Select the part to quote")
        s.click("Quote")
        s.waitFor("Quote from Bob")
        send("which one?")
        val got = bob.chat().last { !it.mine }
        assertEquals(listOf("which one?", "see you at the station", true), listOf(got.body, got.reply?.text, got.reply?.quote))
    }

    @Test
    fun editChangesTheMessageForBoth() {
        openBob()
        send("helo")
        menu("helo", "Edit")
        // Back ends the edit and stays in the chat; then the edit again.
        s.activity.onBackPressedDispatcher.onBackPressed()
        s.waitUntil("the edit ended") { s.find("Save") == null }
        // The call button still shows, so Back ended only the edit and not the chat.
        s.waitFor("Voice call")
        menu("helo", "Edit")
        s.type("helo", "hello")
        s.click("Save")
        s.waitFor("edited")
        s.waitFor("hello")
        // Bob's copy must have both the new body and the edited flag.
        s.waitUntil("Bob to see the edit") { bob.chat().last { !it.mine }.let { it.body == "hello" && it.edited } }
    }

    @Test
    fun deleteForEveryoneRemovesItOnBothSides() {
        openBob()
        send("oops")
        s.waitUntil("Bob to get it") { bob.chat().last { !it.mine }.body == "oops" }
        menu("oops", "Delete")
        s.waitFor("Delete message?")
        s.click("Also delete for Bob")
        s.click("Delete")
        s.waitUntil("the message gone") { s.count("oops") == 0 }
        assertTrue(bob.chat().none { it.body == "oops" })
        // The next delete asks afresh: for me alone.
        menu("hi from Bob", "Delete")
        // Exactly one toggle shows and it is Off, so the "also delete for Bob" choice from the
        // first delete is not remembered.
        assertEquals(listOf(ToggleableState.Off), s.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ToggleableState) })
    }

    @Test
    fun forwardSendsTheMessageToAnotherChat() {
        val carol = Accounts.create("Carol").signIn().also { Accounts.switchTo(null) }
        openBob("the address is 12 Elm St", others = listOf(carol))
        menu("the address is 12 Elm St", "Forward")
        s.waitFor("Send to…")
        s.click(carol.handle)
        s.click("Send")
        s.waitUntil("the forward left") { carol.chat().any { it.body == "the address is 12 Elm St" } }
        // Carol's copy names Bob, the original sender, not Alice, who forwarded it.
        assertEquals("Bob", carol.chat().last().forwardedFrom)
    }

    @Test
    fun reactionShowsOnTheMessageForBoth() {
        openBob("we won!")
        tapTop("we won!")
        s.click("🔥")
        s.waitUntil("the menu closed and the reaction on the message") { s.find("Reply") == null && s.find("🔥") != null }
        // singleOrNull makes sure Bob sees exactly one reaction, the fire emoji.
        s.waitUntil("Bob to see the reaction") { bob.chat().last().reactions.singleOrNull()?.emoji == "🔥" }
    }

    @Test
    fun pinShowsTheMessageInThePinnedBar() {
        openBob("door code 4711")
        menu("door code 4711", "Pin")
        s.waitFor("Pinned message")
        // Bob's copy of the message is marked pinned too.
        assertTrue(bob.chat().last().pinned)
    }

    @Test
    fun selectTwoAndDeleteThem() {
        openBob("one", "two", "three")
        // The long-press starts selection; the plain tap on "two" then adds it, giving two
        // selected.
        tapTop("one", long = true)
        tapTop("two")
        s.waitFor("2 selected")
        s.click("Delete selected")
        s.waitFor("Delete 2 messages?")
        s.click("Delete")
        s.waitUntil("both gone") { s.find("one") == null && s.find("two") == null }
        s.waitFor("three")
    }

    @Test
    fun aTextOfOnlyEmojiShowsLarge() {
        openBob("😀😀", "hi 😀")
        fun size(text: String): Float? {
            // Returns null while the text is not on screen, so the wait below keeps polling.
            val n = s.nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } ?: return null
            // GetTextLayoutResult fills the list with the node's layout; its style gives the font
            // size actually used.
            val l = mutableListOf<TextLayoutResult>().also { n.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
            return l[0].layoutInput.style.fontSize.value
        }
        // Once the opening animation of each has played.
        s.waitUntil("the emoji large, the text plain") { size("😀😀") == 40f && size("hi 😀") == 15f }
    }

    @Test
    fun searchInTheThreadJumpsToTheHit() {
        // The needle is sent first and twenty fillers after it, pushing it out of view.
        openBob("the needle is here", *Array(20) { "filler ${it + 1}" })
        assertNull("the old message is out of sight", s.find("the needle is here"))
        s.click("Search in chat")
        s.type("Search in chat", "needle")
        // "1 of 1" means exactly one hit, after which the thread must have scrolled it into view.
        s.waitFor("1 of 1")
        s.waitFor("the needle is here")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the screenshot's pixels
    fun backInTheScreenshotMarkUpReturnsToTheScreenshot() {
        openBob()
        SecureShot.set(s.activity, true)
        s.tap("Take a screenshot")
        s.click("Mark up")
        s.waitFor("Done")
        s.activity.onBackPressedDispatcher.onBackPressed()
        s.waitUntil("the mark-up closed") { s.find("Done") == null }
        s.waitFor("Mark up")
        s.waitFor("Voice call")
    }

    @Test
    fun textAndAPictureSharedFromAnotherAppGoToThePickedChat() {
        openBob("hi")
        fun share(what: Intent) {
            // Each share starts from the chats list: Back leaves the chat, and "New chat" shows
            // the list is up.
            s.click("Back")
            s.waitFor("New chat")
            s.deliver(what)
            // "Send to…", or "Send 2 items to…"
            s.waitUntil("the chat picker") { s.texts().any { it.startsWith("Send") && it.endsWith(" to…") } }
            s.click(bob.handle)
            s.click("Send")
        }
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"))
        s.waitFor("look at this")
        s.waitFor("Voice call")
        s.waitUntil("Bob to get it") { bob.chat().last { !it.mine }.body == "look at this" }
        val picture = File(s.activity.cacheDir, "shared.jpg")
        // A 60×40 JPEG at quality 90 in the cache dir, shared through the FileProvider authority
        // packageName + ".files".
        picture.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = FileProvider.getUriForFile(s.activity, s.activity.packageName + ".files", picture)
        share(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri))
        // Bob's phone takes the app's singletons: only once the upload is over.
        s.waitUntil("the picture sent", 60_000) { s.find("shared.jpg") != null && s.find("Sending") == null && s.find("Cancel upload") == null }
        var got: Message? = null
        // got keeps Bob's newest message from Alice once it is a file, for the byte check below.
        s.waitUntil("Bob to get it as a file") { got = bob.chat().last { !it.mine }.takeIf { it.kind == "file" }; got != null }
        // The bytes Bob downloads must equal the picture's file byte for byte.
        assertArrayEquals(picture.readBytes(), bob.does { Api.mediaFile(this, got!!.media!!).readBytes() })
        // A picture, a file and text together: the text goes once, as the picture's caption.
        val note = File(s.activity.cacheDir, "notes.txt").apply { writeText("bring a torch") }
        share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putExtra(Intent.EXTRA_TEXT, "both for you")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(uri, FileProvider.getUriForFile(s.activity, s.activity.packageName + ".files", note))))
        // shared.jpg now shows twice, the earlier share and this one, beside notes.txt.
        s.waitUntil("both sent", 60_000) { s.find("notes.txt") != null && s.count("shared.jpg") == 2 && s.find("Sending") == null && s.find("Cancel upload") == null }
        // Three files in all: the first picture, then the second picture and the note.
        s.waitUntil("Bob to get both") { bob.chat().count { !it.mine && it.kind == "file" } == 3 }
        // The caption sits on the picture alone, not on the note and not as a separate text.
        assertEquals(listOf("shared.jpg"), bob.chat().filter { it.body == "both for you" }.map { it.fileName })
    }
}
