/*
 * Exercises the app's account calls in Api and E2e against the test backend under Robolectric:
 * asking to join, signing in with a sealed token, first-device key setup, profile edits, user
 * search and sign-out. Most tests create an account with Accounts.create and make app calls inside
 * its context with run. Some then call Accounts.reset and read the state again, which checks what
 * survives that reset. Server-side state is checked directly through TestBackend.server.
 */
package com.example.leoncommunity.data

import android.content.Context
import com.example.leoncommunity.Accounts
import com.example.leoncommunity.TestBackend
import com.example.leoncommunity.TestBackend.PASSWORD
import com.example.leoncommunity.e2e.E2e
import com.example.leoncommunity.e2e.Vault
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Accounts is reset after every test, and some tests also reset it partway through to read
     * state back.
     */
    @After fun end() = Accounts.reset()

    /**
     * Runs a suspending Api call to completion and returns the ApiException it must throw, so the
     * test can check its code and message. A normal return or any other exception fails the test.
     */
    private fun fails(block: suspend () -> Unit) = assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test
    fun requestToJoinGivesTheServersMessage() {
        // No account context is used here, so the server settings must point at the backend before
        // the call.
        TestBackend.use()
        assertEquals("Request received. You can sign in now.", Api.requestJoin("Dana", "dana@example.test", PASSWORD, "hi"))
        // A second request with the same email is refused, and the server's text arrives as the
        // exception message.
        assertEquals("The email has already been taken.", fails { Api.requestJoin("Dana", "dana@example.test", PASSWORD, "") }.message)
    }

    @Test
    fun signInSealsTheTokenAndAWrongPasswordShowsTheServersMessage() {
        val a = Accounts.create("Erin")
        a.run {
            // A wrong password gives the server's 422 and its message, and leaves the app signed
            // out.
            val e = fails { Api.login(this, a.email, "wrong password") }
            assertEquals(422 to "These credentials do not match our records.", e.code to e.message)
            assertFalse(Api.isLoggedIn(this))

            val token = Api.login(this, a.email, PASSWORD)
            // Only a sealed copy of the token is kept in preferences; Vault.openTagged turns it
            // back into the token the login returned.
            val sealed = getSharedPreferences("leon_community", Context.MODE_PRIVATE).getString("token_sealed", null)!!
            assertNotEquals(token, sealed)
            assertEquals(token, Vault.openTagged(sealed))
            assertEquals("Erin", Api.myName(this))
        }
        Accounts.reset()
        // After the reset, the profile call still answers as this account, which needs the token
        // read back from its sealed copy.
        assertEquals("the token reads back from its sealed copy", a.id, a.run { Api.profile(this).id })
    }

    @Test
    fun firstSignInSetsUpThePrimaryDeviceAndUploadsItsKeys() {
        val a = Accounts.create("Finn")
        a.run {
            Api.login(this, a.email, PASSWORD)
            Api.profile(this)
            // Being signed in is not enough: until setup runs, the status stays NEEDS_SETUP and
            // the account has no key.
            assertEquals(E2e.Status.NEEDS_SETUP, E2e.status(this))
            assertFalse(E2e.accountHasKey(this))
            E2e.setup(this, primary = true)
            assertEquals(E2e.Status.READY, E2e.status(this))
            assertTrue(E2e.accountHasKey(this) && E2e.isPrimary(this))
            val dev = E2e.myDevices(this).single()
            assertTrue(dev.me && dev.approved && dev.id == E2e.deviceId(this))
            // The server lists exactly this one device for the account.
            assertEquals(listOf(dev.id), TestBackend.server.devicesOf(a.id))
            assertEquals(40 to 40, TestBackend.server.prekeysOf(dev.id))
        }
        Accounts.reset()
        assertEquals("after a restart the session and the device are still there", E2e.Status.READY, a.run { E2e.status(this) })
    }

    @Test
    fun myProfileLoadsChangesAndTakesAnAvatar() {
        val a = Accounts.create("Gus")
        a.run {
            Api.login(this, a.email, PASSWORD)
            val p = Api.profile(this)
            assertEquals(listOf(a.id, "Gus", a.email, null), listOf(p.id, p.name, p.email, p.bio))

            val q = Api.updateProfile(this, "Gus Grant", "Hello there")
            assertEquals("Gus Grant" to "Hello there", Api.profile(this).let { it.name to it.bio })
            // updateProfile returns the same profile that a fresh fetch gives.
            assertEquals(q, Api.profile(this))
            assertEquals("Gus Grant", Api.myName(this))

            // A wrong current password is refused with the server's message. After the change,
            // only the new password is used to sign in.
            assertEquals("The current password is incorrect.", fails { Api.changePassword(this, "nope", "new password 1") }.message)
            Api.changePassword(this, PASSWORD, "new password 1")
            Api.login(this, a.email, "new password 1")

            // A few bytes with JPEG start and end markers are enough to upload. Fetching the
            // returned URL must give back those same bytes.
            val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
            val url = Api.uploadAvatar(this, jpeg)
            assertEquals(url, Api.profile(this).avatar)
            assertTrue(jpeg.contentEquals(Api.client.newCall(Request.Builder().url(url).build()).execute().body!!.bytes()))
        }
    }

    @Test
    fun searchUsersByNameOrUsername() {
        val me = Accounts.create("Hana")
        val other = Accounts.create("Ivo Ilic")
        me.run {
            Api.login(this, me.email, PASSWORD)
            // A lowercase partial name finds "Ivo Ilic", and "@" plus the username finds the same
            // user.
            val byName = Api.searchUsers(this, "ivo il")
            assertEquals(listOf(other.id to "Ivo Ilic"), byName.map { it.id to it.name })
            assertEquals("II", byName.single().initials)
            assertEquals(listOf(other.id), Api.searchUsers(this, "@" + byName.single().username).map { it.id })
            // The searcher is left out of their own results.
            assertTrue("I am not among the hits", Api.searchUsers(this, "hana").none { it.id == me.id })
        }
    }

    @Test
    fun signOutRemovesTheDeviceAndWipesLocalState() {
        val a = Accounts.create("Jo").signIn()
        a.run {
            com.example.leoncommunity.e2e.Chat.send(this, a.id, "a note", null, null)
            // Settling first means the note has been written, so the local e2e database exists
            // before logout has to remove it.
            Accounts.settle()
            assertTrue(getDatabasePath("leon_e2e.db").exists())
            Api.logout(this)
            assertEquals(emptyList<Long>(), TestBackend.server.devicesOf(a.id))
            assertFalse(Api.isLoggedIn(this))
            assertEquals(0L, Api.myId(this))
            assertFalse(getDatabasePath("leon_e2e.db").exists())
            assertFalse("the vault key is gone", AndroidKeyStoreStub.keys.containsKey("leon_vault"))
            assertEquals(E2e.Status.NEEDS_SETUP, E2e.status(this))
        }
    }
}
