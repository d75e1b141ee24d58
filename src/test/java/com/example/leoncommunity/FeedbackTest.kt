/*
 * Drives the feedback, server-residue and update screens through Screen, each test signing up a
 * fresh user on TestBackend and checking both what the UI shows and what reached the server.
 * Several tests seed data with direct Api calls or through the server's desks object, then check
 * that the screens pick it up. The desks object is shared state: tests add answers, auditors and
 * releases to it, and end() calls desks.withdraw before Accounts.reset, while start() calls
 * Accounts.reset before each test.
 */
package com.example.leoncommunity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.example.leoncommunity.data.Api
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Feedback, the server-residue page and app updates, from the drawer of Alice's app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackTest {
    /**
     * A getter, so each use reads TestBackend.server.desks again instead of holding on to one
     * instance.
     */
    private val desks get() = TestBackend.server.desks

    @Before fun start() = Accounts.reset()
    @After fun end() { desks.withdraw(); Accounts.reset() }

    /**
     * Returns the new user's server id with the screen, and signIn only returns once "New chat"
     * shows, so callers start on the chats list.
     */
    private fun alice(): Pair<Long, Screen> {
        val (id, email) = TestBackend.newUser("Alice")
        return id to Screen.launch().signIn(email)
    }

    private fun openFeedback(s: Screen) { s.click("Menu"); s.click("Feedback & bugs") }

    /**
     * Files a bug report through Api and blocks until the call returns, so tests that need an
     * existing report skip the form.
     */
    private fun report(s: Screen, subject: String, body: String) = runBlocking { Api.sendFeedback(s.activity, "bug", subject, body) }

    @Test
    fun feedbackWithAScreenshotIsSentAndListed() {
        val (_, s) = alice()
        openFeedback(s)
        s.waitFor("No feedback yet")
        s.click("New report")
        s.type("Subject", "Crash on start")
        s.type("Details", "It closes at once.")
        s.click("Add screenshot")
        // A 64×48 red PNG in the cache folder; its file URI is handed back below as the picker's
        // result.
        val png = File(s.activity.cacheDir, "shot.png").apply {
            val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Clicking "Add screenshot" started an activity for a result; replying to that intent with
        // RESULT_OK and the URI plays the user picking this file.
        val pick = shadowOf(s.activity).nextStartedActivityForResult
        shadowOf(s.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The counter reads 1 of 5 once the picked image is attached to the draft.
        s.waitFor("SCREENSHOTS · 1 OF 5")
        s.click("Send")
        // Sending runs off the main thread, so this polls until a row begins with the kind, the
        // status and the screenshot count.
        s.waitUntil("the report in the list") { s.texts().any { it.startsWith("Bug · Open · 1 screenshot") } }
        s.click("Crash on start")
        s.waitFor("It closes at once.")
        s.waitFor("Screenshot") // fetched back from the server
    }

    @Test
    fun theTeamsAnswerShowsUnreadInTheDrawerAndIsSeenWhenOpened() {
        val (id, s) = alice()
        report(s, "Slow sync", "Takes a minute")
        // Puts the team's reply on the thread of the user with this id.
        desks.answer(id, "Fixed in the next build")
        s.click("Menu")
        s.waitFor("1") // the Feedback row's badge
        s.click("Feedback & bugs")
        s.waitFor("Unread")
        s.click("Slow sync")
        s.waitFor("Fixed in the next build")
        // Checks the server as well as the screen: the unread count from Api must fall to 0 once
        // the thread has been opened.
        s.waitUntil("the thread marked seen") { runBlocking { Api.feedbackUnread(s.activity).count } == 0 }
        s.click("Back")
        s.waitFor("Slow sync")
        // The list redraws after going back, so the test polls until no node shows "Unread".
        s.waitUntil("the Unread mark gone") { s.find("Unread") == null }
    }

    @Test
    fun myFeedbackCanBeEdited() {
        val (_, s) = alice()
        report(s, "Typo", "Settings says Setings")
        openFeedback(s)
        s.click("Typo")
        s.click("Edit")
        s.waitFor("Edit feedback")
        s.type("Details", "The Settings title says Setings")
        s.click("Save changes")
        s.waitFor("The Settings title says Setings")
        // The row's status line gains "edited" once the changed details are saved.
        s.waitFor("Bug · Open · edited")
    }

    @Test
    fun anEmptyFeedbackIsNotSent() {
        val (_, s) = alice()
        openFeedback(s)
        s.click("New report")
        // Only the subject is filled in; Details stays empty.
        s.type("Subject", "Nothing here")
        s.click("Send")
        // Gives a send 500 ms to happen if it were going to, before checking that the form is
        // still open and the server holds no feedback.
        s.idle(500)
        assertNotNull("still on the form", s.find("New feedback"))
        assertTrue(runBlocking { Api.feedbackList(s.activity) }.isEmpty())
    }

    @Test
    fun serverResidueShowsWhatWaitsForMeAndPerPersonAndRefreshes() {
        // Creates and signs in Carol, then switchTo(null) returns to the app's own install, so the
        // screen launched next signs in as Alice.
        val carol = Accounts.create("Carol").signIn().also { Accounts.switchTo(null) }
        val (id, s) = alice()
        // Alice is added to desks.auditors before she opens the page.
        desks.auditors += id
        runBlocking { Api.send(s.activity, carol.id, "one") }
        s.click("Menu")
        s.click("Server residue")
        // One message to Carol waits, since Carol has not fetched it.
        s.waitFor("1 WAITING")
        s.waitFor("message → Carol")
        runBlocking { Api.send(s.activity, carol.id, "two") }
        s.waitFor("2 WAITING") // the page asks again every 6 s
        s.click("EVERYONE")
        // The row starts with "@" plus the part of Carol's email before "@"; for c.x@host it would
        // be "@c.x · in 2 · out 0".
        val carolRow = "@" + carol.email.substringBefore('@') + " · in 2 · out 0"
        s.waitUntil("Carol's row") {
            // Every test's accounts are in the list, so it may reach below the screen: scroll down.
            s.nodes().forEach { n -> n.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 10_000f) }
            s.texts().any { it.startsWith(carolRow) }
        }
    }

    /** Alice on screen once the app's quiet start-up update check has had its answer. */
    private fun aliceAfterStartUpCheck(): Screen {
        // The counter is read before launch, so the wait below ends only when the start-up check
        // has reached the server.
        val before = desks.checks.get()
        val s = alice().second
        s.waitUntil("the start-up update check") { desks.checks.get() > before }
        // The counter rises when the server gets the request; the sleep and idle give its answer
        // time to reach the app before the test goes on.
        Thread.sleep(100)
        s.idle(100)
        return s
    }

    @Test
    fun theUpdateRowFindsANewerReleaseDownloadsItAndHandsItToTheInstaller() {
        // Lets the app request package installs, so the install step can go ahead.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        val s = aliceAfterStartUpCheck()
        // 200,000 bytes cycling through the values 0 to 250, so the file must arrive whole and in
        // order for the array comparison below to pass.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        // Publishes a newer release on desks with these bytes as its file.
        desks.publish(1001, "0.11.0", apk)
        s.click("Menu")
        s.click("Check for updates")
        s.waitFor("Leon Community 0.11.0")
        s.click("Download")
        s.waitFor("Ready to install")
        s.click("Install now")
        // Takes started activities one by one until the first ACTION_VIEW, skipping any others;
        // first() throws if there is none.
        val install = generateSequence { shadowOf(s.activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.example.leoncommunity.updates", install.data!!.authority)
        // The download is stored under the cache folder's updates directory, named with the
        // version, and must match the published bytes exactly.
        assertArrayEquals(apk, File(s.activity.cacheDir, "updates/leon-community-0.11.0.apk").readBytes())
    }

    @Test
    fun withNoNewerReleaseTheUpdateRowSaysSo() {
        // Nothing is published here, so the server has no newer release to offer.
        val s = aliceAfterStartUpCheck()
        s.click("Menu")
        s.click("Check for updates")
        s.waitFor("You're up to date")
    }
}
