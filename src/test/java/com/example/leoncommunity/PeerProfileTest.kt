/*
 * Drives Alice's app through Screen while Bob acts from his own account beside it, and checks what
 * Bob's profile, opened from the chat header, shows and does. Each test first calls chat() to sign
 * Alice in, send texts to Bob and open their thread, then calls profile() to open Bob's page and
 * wait until it has fully loaded. Bob acts inside Account.run blocks, and Accounts.switchTo(null)
 * follows each of those before the screen is used again. The results are checked through Api, E2e
 * and Wallpapers, not only through the text on screen.
 */
package com.example.leoncommunity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.e2e.Chat
import com.example.leoncommunity.e2e.E2e
import com.example.leoncommunity.ui.Wallpapers
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A chat partner's profile, opened from the chat's header: Alice's app on screen, Bob's phone beside it. */
@RunWith(RobolectricTestRunner::class)
class PeerProfileTest {
    private val bob by lazy { Accounts.create("Bob").signIn().also { Accounts.switchTo(null) } }
    /**
     * The profile shows this local part of Bob's email with a leading '@', and the tests look for
     * that exact string.
     */
    private val bobName get() = bob.email.substringBefore('@')
    /**
     * Only chat() assigns this, so every helper and test that reads it must call chat() first, or
     * lateinit throws.
     */
    private lateinit var s: Screen

    @Before fun start() = Accounts.reset()
    @After fun end() = Accounts.reset()

    /** Alice signed in, having written [texts] to Bob, in her chat with him. */
    private fun chat(vararg texts: String = arrayOf("hi bob")): Long {
        // Touching bob here creates Bob before Alice's screen is launched, rather than partway
        // through her session.
        bob
        // Alice's id is what chat() returns, so a test can have Bob send something back to her.
        val (alice, email) = TestBackend.newUser("Alice")
        s = Screen.launch().signIn(email)
        // The texts are sent as Alice, with her activity as the context, before the chat is
        // opened, so a "Bob" row exists to click. Called with no arguments, chat() sends "hi bob";
        // any arguments replace that default.
        runBlocking { for (t in texts) Api.send(s.activity, bob.id, t) }
        s.click("Bob")
        // "Search in chat" is the marker that the thread screen is open.
        s.waitFor("Search in chat")
        return alice
    }

    /** Bob's profile, from the chat's header. */
    private fun profile() {
        // The "@username" line is the first sign that Bob's profile screen is up.
        s.click("Profile"); s.waitFor("@$bobName")
        // The safety code loads right after the presence: the profile is whole.
        s.waitUntil("the safety code") { s.texts().any { Regex("""^\d{5} \d{5}""").containsMatchIn(it) } }
    }

    /** Scrolls the list on top to its end. */
    private fun scrollDown() {
        // Takes the last node that has a vertical scroll range and scrolls it 5000 pixels down in
        // a single action. It throws if nothing on screen can scroll.
        s.nodes().last { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }.config[SemanticsActions.ScrollBy].action!!(0f, 5000f)
        // Idling lets the list compose and lay out the rows that scrolled into view before the
        // next lookup.
        s.idle()
    }

    /** The wallpaper the open chat draws. */
    private fun wallpaper() = s.nodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.TestTag) }?.removePrefix("wallpaper:")

    /**
     * Reads the contacts stored on the phone (network = false), so it checks what the app saved.
     * single() fails unless Bob appears exactly once.
     */
    private fun muted() = runBlocking { Api.contacts(s.activity, network = false) }.single { it.id == bob.id }.muted

    @Test
    fun theProfileShowsNameUsernameBioAndPresence() {
        // Bob writes his own name and bio, with his account as the context.
        bob.run { Api.updateProfile(this, "Bob", "Sailing the seven seas") }
        Accounts.switchTo(null)
        chat()
        profile()
        s.waitFor("Sailing the seven seas")
        assertNotNull(s.find("Bob"))
        // Bob signed in moments earlier, so his presence reads "online".
        assertNotNull("Bob was here a moment ago", s.find("online"))
    }

    @Test
    fun tappingTheUsernameCopiesIt() {
        chat()
        profile()
        s.click("@$bobName")
        // If the tap copied nothing, primaryClip is null and the !! fails the test.
        val clip = (s.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("@$bobName", clip.getItemAt(0).text.toString())
        assertEquals("Username copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun muteAndUnmuteTheChat() {
        chat()
        profile()
        s.click("Mute")
        s.waitFor("Unmute")
        // muted() is read only after the button has turned into "Unmute", so the stored flag has
        // had time to change.
        assertTrue(muted())
        s.click("Unmute")
        s.waitFor("Notifications are on")
        assertFalse(muted())
    }

    @Test
    fun clearingTheChatEmptiesIt() {
        // Two messages go in, so clearing has more than one message to remove.
        chat("one", "two")
        profile()
        s.click("Clear chat")
        s.click("Clear")
        s.waitFor("No messages here yet")
        // Checks the stored thread, not only the "No messages here yet" text, for messages left
        // behind.
        assertTrue(runBlocking { Api.thread(s.activity, bob.id, network = false) }.messages.isEmpty())
    }

    @Test
    fun sharedPhotosOpenInTheViewerAndLinksShowInTheirTabs() {
        chat("see https://example.com/page")
        val photo = File(s.activity.cacheDir, "shot.jpg").apply {
            // An 8×8 JPEG written to the cache is the photo Alice shares. The 8, 8 passed to
            // sendMedia below match its size.
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        runBlocking { Chat.sendMedia(s.activity, bob.id, "photo", photo, null, emptyList(), {}, "image/jpeg", "shot.jpg", null, 8, 8, null, null) }
        profile()
        // The media tabs sit below the first screen of the profile, so they are scrolled into
        // view.
        scrollDown()
        s.click("Photo")
        s.waitFor("Opened photo")
        s.click("Close")
        s.click("GIFs")
        // No GIF was sent, so this tab shows its empty state.
        s.waitFor("No GIFs shared yet")
        s.click("Links")
        s.click("https://example.com/page")
        // A link shows its message in the chat.
        s.waitFor("Search in chat")
        // Once the chat is open, Bob's username is no longer on screen.
        assertNull(s.find("@$bobName"))
    }

    @Test
    fun aFileBobSentShowsInTheFilesTabAndOpensInTheChat() {
        val alice = chat()
        // The file is written into Bob's cache directory and sent from Bob to Alice, using the id
        // that chat() returned.
        val doc = File(bob.ctx.cacheDir, "notes.txt").apply { writeText("minutes") }
        bob.run { Chat.sendMedia(this, alice, "file", doc, null, emptyList(), {}, "text/plain", "notes.txt", null, null, null, null, null) }
        Accounts.switchTo(null)
        // Alice's open chat shows the file before her profile tabs are checked.
        s.waitFor("notes.txt")
        profile()
        scrollDown()
        s.click("Files")
        s.waitFor("Bob · Today")
        s.click("notes.txt")
        // The row shows its message in the chat.
        s.waitFor("Search in chat")
        assertNull(s.find("@$bobName"))
    }

    @Test
    fun theSafetyCodeShowsAndAChangedKeyIsFlagged() {
        chat()
        profile()
        // Waits for the exact code that E2e computes for Bob; the !! fails the test if E2e has no
        // code.
        s.waitFor(E2e.safetyCode(s.activity, bob.id)!!)
        assertNull(s.find("Safety code changed"))
        s.click("Back")
        // Bob sets his phone up anew: a new account key.
        Account("Bob", bob.email, bob.id).run { Api.login(this, bob.email, TestBackend.PASSWORD); Api.profile(this); E2e.setup(this, true, reset = true) }
        Accounts.switchTo(null)
        // Alice asks for Bob's targets again with fresh = true before reopening his profile.
        E2e.targets(s.activity, bob.id, fresh = true)
        profile()
        s.waitFor("Safety code changed")
        s.click("OK")
        s.waitUntil("the flag gone") { s.find("Safety code changed") == null }
        // Pressing OK clears the flag both on screen and in E2e's own state.
        assertFalse(E2e.codeChanged(s.activity, bob.id))
    }

    @Test
    fun aWallpaperPickedForOneChatShowsInThatChatOnly() {
        // Carol is set up like Bob, so Alice has a second chat to compare against.
        val carol = Accounts.create("Carol").signIn().also { Accounts.switchTo(null) }
        chat()
        runBlocking { Api.send(s.activity, carol.id, "hi carol") }
        profile()
        s.click("Wallpaper")
        s.click("Matrix")
        s.click("Back")
        // The profile now shows "Matrix" as the wallpaper picked for this chat.
        s.waitFor("Matrix")
        s.click("Back")
        s.waitUntil("the matrix wallpaper") { wallpaper() == "matrix" }
        s.click("Back")
        s.click("Carol")
        // Carol's chat must draw whatever Wallpapers.global() returns, so the choice made for Bob
        // stays with Bob's chat.
        s.waitUntil("Carol's chat") { s.find("hi carol") != null && wallpaper() == Wallpapers.global() }
    }

    @Test
    fun aPhotoFromTheGalleryBecomesTheWallpaper() {
        chat()
        profile()
        s.click("Wallpaper")
        scrollDown()
        s.click("Your photo")
        // A 40×30 PNG is written while the picker is open; the result below hands its Uri back.
        val picked = File(s.activity.cacheDir, "beach.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val shadow = shadowOf(s.activity)
        // nextStartedActivityForResult is the picker the "Your photo" tap launched, and
        // receiveResult answers it as if the user had chosen the file.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        s.waitUntil("the photo imported") { Wallpapers.own(bob.id) != null }
        val own = Wallpapers.own(bob.id)!!
        // A wallpaper made from a photo is stored as "photo:" plus a file name in Wallpapers.dir.
        assertTrue(own.startsWith("photo:"))
        assertTrue(File(Wallpapers.dir(s.activity), own.removePrefix("photo:")).exists())
        s.click("Back")
        s.click("Back")
        // The chat's tag, with "wallpaper:" removed, must equal that stored value.
        s.waitUntil("the photo behind the chat") { wallpaper() == own }
    }
}
