/*
 * Signs users in through TestBackend and Screen on a tall screen with native graphics, then tests
 * the profile, password, avatar, theme, decrypt animation, window security, app lock, device
 * linking and secure screenshots. Most tests follow the same path: signedIn, then openProfile or
 * openSettings, then taps. They check the result through singletons (ThemeState, HackerFx,
 * AppLock, SecureWindows), through Api, or through TestBackend.server. Accounts.reset runs before
 * and after each test. Where a second phone or a second user takes part, it acts inside
 * Account.run blocks, and Accounts.switchTo(null) is called before the screen is used again.
 */
package com.example.leoncommunity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.e2e.Chat
import com.example.leoncommunity.e2e.E2e
import com.example.leoncommunity.ui.AppLock
import com.example.leoncommunity.ui.HackerFx
import com.example.leoncommunity.ui.SecureTabService
import com.example.leoncommunity.ui.LinkRequestsApproveAndLink
import com.example.leoncommunity.ui.theme.DarkHacker
import com.example.leoncommunity.ui.theme.LightHacker
import com.example.leoncommunity.ui.theme.ThemeState
import java.io.File
import java.time.Duration
import kotlinx.coroutines.coroutineScope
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** Profile, settings, linked devices, the app lock and secure screenshots, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tall screen: every settings row is in view.
@Config(qualifiers = "w400dp-h2400dp")
class SettingsTest {
    /**
     * Resetting on both sides means no test starts with accounts left over from another.
     */
    @Before fun start() = Accounts.reset()
    @After fun end() = Accounts.reset()

    /**
     * Creates a user on TestBackend, launches the app and signs in as that user. Returns the
     * screen with the new user's id.
     */
    private fun signedIn(name: String): Pair<Screen, Long> {
        val (id, email) = TestBackend.newUser(name)
        return Screen.launch().signIn(email) to id
    }

    /**
     * "ACCOUNT" is the marker that the profile editor has loaded. apply returns the same Screen,
     * so calls can be chained.
     */
    private fun Screen.openProfile() = apply { click("Menu"); click("Edit profile"); waitFor("ACCOUNT") }
    /**
     * "LINKED DEVICES" is the marker that the settings screen has loaded.
     */
    private fun Screen.openSettings() = apply { click("Menu"); click("Settings"); waitFor("LINKED DEVICES") }

    @Test
    fun editNameAndBioShowsInTheDrawer() {
        val (s, id) = signedIn("Alice")
        s.openProfile()
        // The name field is found by the text it already holds: Screen.type matches a field's
        // editable text as well as its label.
        s.type("Alice", "Alice Cooper")
        s.type("Tell people a little about yourself…", "Sings.")
        s.click("Save")
        s.waitUntil("the save") { ShadowToast.getTextOfLatestToast() == "Profile saved" }
        s.click("Back")
        s.click("Menu")
        s.waitFor("Alice Cooper")
        // The server's copy of the profile must carry the new bio under the same id.
        val p = runBlocking { Api.profile(s.activity) }
        assertEquals(id, p.id)
        assertEquals("Sings.", p.bio)
    }

    @Test
    fun changePasswordShowsTheServersMessageOnAWrongOne() {
        val (s, _) = signedIn("Bea")
        s.openProfile()
        s.click("Change password")
        // A wrong current password comes first, so the server's error message must appear on
        // screen.
        s.type("Current password", "not my password")
        s.type("New password (min 8)", "a new secret")
        s.type("Confirm new password", "a new secret")
        s.click("Update")
        s.waitFor("The current password is incorrect.")
        // Only the current-password field is typed into again; the new and confirm fields keep
        // what was typed before.
        s.type("Current password", TestBackend.PASSWORD)
        s.click("Update")
        s.waitUntil("the dialog closes") { s.find("Confirm new password") == null }
        val email = runBlocking { Api.profile(s.activity) }.email
        // Logging in with the new password proves that the change reached the server.
        assertNotNull(Api.login(s.activity, email, "a new secret"))
    }

    @Test
    fun setAnAvatarFromThePicker() {
        val (s, _) = signedIn("Cleo")
        s.openProfile()
        s.click("Change photo")
        // Taken right after the tap, this is the picker intent the tap launched, used to answer it
        // below.
        val pick = shadowOf(s.activity).nextStartedActivityForResult
        val jpg = File(s.activity.cacheDir, "me.jpg")
        // A 900×700 JPEG acts as the picked photo.
        jpg.outputStream().use { Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(s.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))
        // Polls the server until the profile has an avatar.
        s.waitUntil("the avatar is on the server") { runBlocking { Api.profile(s.activity) }.avatar != null }
    }

    @Test
    fun switchThemeToLightAndBack() {
        val (s, _) = signedIn("Dora")
        s.openSettings()
        s.click("Light")
        // The mode and the palette are checked right after the click, with no wait, so the switch
        // has to take effect at once.
        assertEquals("light", ThemeState.mode)
        assertEquals(LightHacker.bg, com.example.leoncommunity.ui.theme.bg)
        s.click("Dark")
        assertEquals("dark", ThemeState.mode)
        assertEquals(DarkHacker.bg, com.example.leoncommunity.ui.theme.bg)
        // Switching back to dark also writes "dark" under "theme" in the "leon_community_ui"
        // preferences.
        assertEquals("dark", s.activity.getSharedPreferences("leon_community_ui", Context.MODE_PRIVATE).getString("theme", null))
    }

    @Test
    fun toggleTheDecryptAnimation() {
        val (s, _) = signedIn("Eve")
        s.openSettings()
        // Reads the current setting first, so the test holds whichever value it starts from. For
        // example, if was is true, one click makes it false and shows "OFF".
        val was = HackerFx.enabled
        s.click("Decrypt animation")
        assertEquals(!was, HackerFx.enabled)
        s.waitFor(if (was) "OFF" else "ON")
        s.click("Decrypt animation")
        assertEquals(was, HackerFx.enabled)
    }

    @Test
    fun flagSecureIsSetUnlessAHoldIsActive() {
        val (s, _) = signedIn("Fay")
        // The infix and binds tighter than !=, so this tests the FLAG_SECURE bit of the window's
        // flags.
        fun secure() = s.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        assertTrue(secure())
        // A hold under the key "test" clears the flag once the screen has idled, and releasing the
        // same key sets it again.
        SecureWindows.hold("test", true); s.idle()
        assertFalse(secure())
        SecureWindows.hold("test", false); s.idle()
        assertTrue(secure())
    }

    @Test
    fun appLockWithADelayLocksAfterTheDelayAndUnlocks() {
        val (s, _) = signedIn("Gus")
        // The shadowed BiometricManager reports that authentication is available, which the app
        // lock needs in order to turn on.
        Shadow.extract<ShadowBiometricManager>(s.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        s.openSettings()
        s.click("App lock")
        assertTrue(AppLock.enabled)
        s.click("Lock when away")
        s.waitFor("After 1 minute")
        // Simulates leaving the app: the activity is paused and stopped, the main looper's clock
        // is moved forward by the given seconds, then the activity is restarted and resumed.
        fun away(seconds: Long) {
            s.controller.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
            s.controller.restart().resume()
            s.idle()
        }
        // 20 seconds is under the one-minute delay.
        away(20)
        assertNull("within the delay the app stays open", s.find("Leon Community is locked"))
        // 61 seconds away on its own is just past the minute.
        away(61)
        s.waitFor("Leon Community is locked")
        s.waitUntil("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The app unlocks only after the biometric prompt reports a successful authentication.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        s.waitUntil("the unlock") { s.find("Leon Community is locked") == null }
        assertFalse(AppLock.locked)
    }

    @Test
    fun aNewPhoneAsksToBeLinkedAndItsChatsFillFromHistory() {
        val hana = Accounts.create("Hana").signIn()
        val bob = Accounts.create("Bob").signIn()
        bob.run { Chat.send(this, hana.id, "hello from before", null, null) }
        bob.sync()
        hana.sync()
        // Hana's first phone reacts to the single message (single() fails on any other count) and
        // pins Bob's chat, so the history must carry both.
        hana.run { Api.react(this, Api.thread(this, bob.id, network = false).messages.single().id, "🔥"); Api.pinChat(this, bob.id, true) }
        // The first phone's device id is where this phone's link request should arrive.
        val first = hana.run { E2e.deviceId(this) }
        Accounts.switchTo(null)
        val s = Screen.launch()
        // Signs in by hand rather than with Screen.signIn, which would wait for the chats list;
        // this phone gets the linking step first.
        s.type("Email", hana.email)
        s.type("Password", TestBackend.PASSWORD)
        s.click("Sign in")
        s.click("Link this phone")
        s.click("Send link request")
        // Waits until TestBackend's inbox for the first phone holds this phone's device id.
        s.waitUntil("the request at the first phone") { E2e.deviceId(s.activity) in TestBackend.server.inboxOf(first) }
        // The first phone approves the request as its Settings do.
        hana.run { coroutineScope { LinkRequestsApproveAndLink({}, E2e.myDevices(this@run).first { !it.approved }, this@run)(this) } }
        Accounts.switchTo(null)
        // The toast counts the one message that Bob sent earlier.
        s.waitUntil("the history sent") { ShadowToast.getTextOfLatestToast() == "Chat history sent to the new device (1 messages)" }
        s.click("Check again")
        s.waitFor("Pinned")
        s.click("Bob")
        // The old message, the reaction and the pin all arrive from the history the first phone
        // sent.
        s.waitFor("hello from before")
        s.waitFor("🔥")
    }

    @Test
    fun listLinkedDevicesApproveARequestAndUnlinkIt() {
        val (id, email) = TestBackend.newUser("Hana")
        val s = Screen.launch().signIn(email)
        // A second sign-in to the same account with primary = false gives the screen's phone a
        // request to approve.
        Account("Hana", email, id).signIn(primary = false)
        Accounts.switchTo(null)
        s.openSettings()
        s.click("Link request")
        s.click("Approve")
        // Linked phones are listed as "Linked · code…", and the screen's own phone as "This phone
        // · code…".
        s.waitUntil("the phone in the list") { s.texts().any { it.startsWith("Linked · code") } }
        assertNotNull(s.texts().firstOrNull { it.startsWith("This phone · code") })
        s.click("Unlink")
        s.click("Unlink phone")
        // Polls the server until only one device is left for this account.
        s.waitUntil("the phone unlinked") { TestBackend.server.devicesOf(id).size == 1 }
        s.waitUntil("gone from the list") { s.texts().none { it.startsWith("Linked · code") } }
    }

    @Test
    fun secureShotWithTheTabMarkedUpAndSentToAChat() {
        val (s, id) = signedIn("Ivy")
        val bob = Accounts.create("Bob").signIn()
        // Bob writes to Ivy, so a chat with Bob is listed for Ivy to pick.
        bob.run { Chat.send(this, id, "hi", null, null) }
        bob.sync()
        Accounts.switchTo(null)
        s.waitFor("Bob")
        SecureTabService.setEnabled(s.activity, true)
        // The screenshot tab is turned on just above and is reached with tap, which sends real
        // touch events to the middle of its node.
        s.tap("Take a screenshot")
        s.click("Mark up")
        s.click("Done")
        s.click("Send to a chat")
        // The target chat is picked by Bob's "@username".
        s.click("@" + bob.email.substringBefore('@'))
        s.click("Send")
        // Passes once Ivy's stored thread with Bob holds a sent message with media; it waits up to
        // a minute.
        s.waitUntil("the shot sent to Bob", 60_000) {
            runBlocking { Api.thread(s.activity, bob.id, network = false) }.messages.any { it.media != null && it.sent }
        }
    }
}
