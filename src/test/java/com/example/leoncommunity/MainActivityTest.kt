/*
 * Launches MainActivity through Screen against TestBackend and follows the start-up paths a user
 * takes: sign-in, requesting access, linking a second phone, the drawer, search, Saved Messages,
 * signing out and selecting several chats at once. Each test creates its own users with
 * TestBackend.newUser. TestBackend.use runs before every test, and Screen.close runs after every
 * test, ending the launched activity and the live connection so neither outlives the test.
 */
package com.example.leoncommunity

import kotlinx.coroutines.runBlocking
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.e2e.E2e
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start, from MainActivity on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun backend() { TestBackend.use() }
    @After fun end() = Screen.close()

    @Test
    fun freshStartShowsSignIn() {
        val s = Screen.launch()
        s.waitFor("Sign in")
        assertNotNull(s.find("Email"))
        assertNotNull(s.find("Password"))
    }

    @Test
    fun signInReachesTheChatsList() {
        val (_, email) = TestBackend.newUser("Alice")
        // signIn already waits for "New chat"; "No chats yet" then confirms a new user's list is
        // empty.
        Screen.launch().signIn(email).waitFor("No chats yet")
    }

    @Test
    fun wrongPasswordShowsTheErrorOnSignIn() {
        val (_, email) = TestBackend.newUser("Alice")
        val s = Screen.launch()
        s.type("Email", email)
        s.type("Password", "not the password")
        // tap sends real touch events at the button's middle, where click calls the semantics
        // action, so this sign-in goes through the touch path.
        s.tap("Sign in")
        s.waitFor("Wrong email or password.")
        // The error shows in place: the sign-in button must still be on screen after it.
        assertNotNull("still on the sign-in screen", s.find("Sign in"))
    }

    @Test
    fun requestToJoinSendsAndShowsTheServersMessage() {
        val s = Screen.launch()
        s.click("No account yet? Request access")
        s.type("Your name", "Carol Jones")
        s.type("Email", "carol@example.test")
        s.type("Password", "long enough")
        s.click("Request access")
        s.waitFor("Request sent")
        // Both the screen's own title and the server's message, shown as the server sent it, must
        // appear.
        s.waitFor("Request received. You can sign in now.")
        // The stand-in made the account: it signs in.
        assertNotNull(Api.login(s.activity, "carol@example.test", "long enough"))
    }

    @Test
    fun requestToJoinWithATakenEmailShowsTheServersRefusal() {
        val (_, email) = TestBackend.newUser("Gina")
        val s = Screen.launch()
        s.click("No account yet? Request access")
        s.type("Your name", "Gina Two")
        s.type("Email", email)
        s.type("Password", "long enough")
        s.click("Request access")
        // The server's refusal for an email already in use is shown, and the success screen is
        // not.
        s.waitFor("The email has already been taken.")
        assertNull(s.find("Request sent"))
    }

    @Test
    fun aSecondPhoneOfTheAccountWaitsForApprovalWithItsLinkCode() {
        val (_, email) = TestBackend.newUser("Hank")
        // The first launch signs in and sets up the account's key; the next Screen.launch clears
        // Api and LocalDb, so it starts like a phone with nothing stored.
        Screen.launch().signIn(email)
        // Another phone: nothing stored here, while the account has its key on the first one.
        val s = Screen.launch()
        s.type("Email", email)
        s.type("Password", TestBackend.PASSWORD)
        s.click("Sign in")
        s.click("Link this phone")
        s.waitFor("Waiting for approval")
        // The code shown must equal E2e.myLinkCode for this install.
        s.waitFor(E2e.myLinkCode(s.activity))
        assertNull("no chats before approval", s.find("New chat"))
    }

    @Test
    fun drawerOpensShowsMyNameAndOpensMyProfile() {
        val (_, email) = TestBackend.newUser("Dana Scully")
        val s = Screen.launch().signIn(email)
        // nodes() drops nodes outside the window, so the name is not found while the drawer is
        // closed.
        assertNull("the drawer starts closed", s.find("Dana Scully"))
        s.click("Menu")
        s.waitFor("Dana Scully")
        s.waitFor("Saved Messages")
        s.click("My profile")
        s.waitFor("ACCOUNT")
    }

    @Test
    fun searchFindsAUserAndOpensAChatWithThem() {
        TestBackend.newUser("Bob Marley")
        val (_, email) = TestBackend.newUser("Alice")
        val s = Screen.launch().signIn(email)
        s.click("Search")
        s.type("Name, email, or mobile", "marley")
        s.click("Bob Marley")
        s.waitFor("Voice call")
        assertNotNull("the chat is with Bob", s.find("Bob Marley"))
        // The query text being gone means the search field has closed.
        assertNull("search closed", s.find("marley"))
    }

    @Test
    fun searchWithoutAConnectionSaysSoInsteadOfThatNoOneIsThere() {
        val (_, email) = TestBackend.newUser("Alice")
        val s = Screen.launch().signIn(email)
        System.setProperty("leon.api_base", "http://127.0.0.1:1/api") // the connection is gone; @Before restores it
        s.click("Search")
        val error = "Couldn't load people. Check your connection and try again."
        // Waits for either outcome, so if the empty-result message shows instead, the assertion
        // below fails rather than the wait timing out.
        s.waitUntil("the search to end") { s.find(error) != null || s.find("No one else has Community access yet.") != null }
        assertNotNull("the failure is shown", s.find(error))
    }

    @Test
    fun savedMessagesOpensMyOwnChat() {
        val (id, email) = TestBackend.newUser("Erin")
        val s = Screen.launch().signIn(email)
        s.click("Menu")
        s.click("Saved Messages")
        s.waitFor("Notes and files for yourself")
        // The open thread's id is the user's own id: Saved Messages is a chat with oneself.
        assertEquals(id, com.example.leoncommunity.live.AppState.openThreadId)
    }

    @Test
    fun logOutReturnsToSignInAndSigningInAgainResetsThisPhone() {
        val (_, email) = TestBackend.newUser("Frank")
        val s = Screen.launch().signIn(email)
        s.click("Menu")
        s.click("Sign out")
        s.waitFor("Sign in")
        // Signing out also clears the stored session, not just the screen.
        assertFalse(Api.isLoggedIn(s.activity))
        // No other phone can approve this one: it starts over as the primary device.
        s.type("Email", email)
        s.type("Password", TestBackend.PASSWORD)
        s.click("Sign in")
        // With no other phone to approve it, the account's encryption is reset and this phone
        // becomes the primary one.
        s.click("Reset encryption")
        s.click("Reset")
        s.waitFor("No chats yet")
    }

    @Test
    fun pinAndMuteSeveralChatsAtOnce() {
        // Dan's chat is the newest; on a same-second tie his lower id keeps him first too.
        val (dan, _) = TestBackend.newUser("Dan")
        val (bob, _) = TestBackend.newUser("Bob")
        val (carol, _) = TestBackend.newUser("Carol")
        val (_, email) = TestBackend.newUser("Alice")
        val s = Screen.launch().signIn(email)
        // Dan gets a message first and last, so his chat is the newest of the three.
        runBlocking { for (to in listOf(dan, bob, carol, dan)) Api.send(s.activity, to, "hi") }
        s.waitFor("Carol")
        // A long press on Bob starts the selection and the click on Carol adds her, which gives "2
        // selected".
        s.longClick("Bob")
        s.click("Carol")
        s.waitFor("2 selected")
        s.click("Pin")
        s.waitUntil("both chats pinned") { s.count("Pinned") == 2 }
        // texts() runs top to bottom, so Dan being the last of the three names puts both pinned
        // chats above his newer one.
        s.waitUntil("pinned chats above Dan's newer one") { s.texts().last { it in listOf("Bob", "Carol", "Dan") } == "Dan" }
        assertNull("the selection ends", s.find("2 selected"))
        s.longClick("Bob")
        s.click("Carol")
        s.click("Mute")
        // Polls until two rows show "Muted".
        s.waitUntil("both chats muted") { s.count("Muted") == 2 }
        // Both pinned and muted: the same selection now offers to undo both.
        s.longClick("Bob")
        s.click("Carol")
        s.waitFor("Unpin"); s.waitFor("Unmute")
    }
}
