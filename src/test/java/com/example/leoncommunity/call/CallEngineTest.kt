package com.example.leoncommunity.call

import com.example.leoncommunity.TestBackend
import com.example.leoncommunity.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Two call engines in one process, on the backend stand-in's signalling and the WebRTC stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallEngineTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; cancelling the
     * scope in tearDown ends them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val engines = ArrayList<CallEngine>()

    @After fun tearDown() { engines.forEach { it.stop() }; scope.cancel() }

    /** A guest-call room of a fresh account: (code, host key). */
    private fun guestRoom(video: Boolean): Pair<String, String> {
        val (_, email) = TestBackend.newUser("Ann")
        // guestCall is made as this account, so the login must come first.
        Api.login(ctx, email, TestBackend.PASSWORD)
        val link = runBlocking { Api.guestCall(ctx, video) }
        return link.code to link.hostKey
    }

    private fun engine() = CallEngine(ctx, scope).also { engines += it }

    private fun until(what: String, cond: () -> Boolean) {
        // A fixed 15-second deadline; on expiry check throws IllegalStateException naming [what].
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun twoEnginesConnectThroughSignallingAndCarryAChatLine() {
        val (code, hostKey) = guestRoom(video = false)
        val a = engine(); val b = engine()
        // Both engines start with the room's host key; A joins first and must reach RINGING before
        // B joins.
        a.start(code, "peer-a", "Ann", emptyList(), false, hostKey)
        until("A in the room") { a.state.status == CallStatus.RINGING }
        assertTrue(a.state.guest)
        b.start(code, "peer-b", "Bob", emptyList(), false, hostKey)

        until("both connected") { a.state.status == CallStatus.CONNECTED && b.state.status == CallStatus.CONNECTED }
        assertTrue(a.state.peerPresent && b.state.peerPresent)
        assertTrue(a.state.connectedAt != null && !a.state.connecting)
        until("the offer/answer step") { b.state.steps.first { it.id == Step.HANDSHAKE }.state == StepState.OK }
        // The offer/answer step's detail must mention the opus codec.
        assertTrue(b.state.steps.first { it.id == Step.HANDSHAKE }.detail!!.contains("opus"))

        // The padding is stripped: B receives "hello Bob".
        a.sendChat("  hello Bob  ")
        until("the line at B") { b.state.chat.isNotEmpty() }
        val line = b.state.chat.single()
        assertEquals("hello Bob", line.text)
        assertEquals("Ann", line.name)
        assertFalse(line.mine)
        // One unread line at B while its chat drawer is closed.
        assertEquals(1, b.state.chatUnread)
        assertTrue(a.state.chat.single().mine)

        // Opening the drawer clears the badge and tells A its line was seen.
        b.setChatOpen(true)
        assertEquals(0, b.state.chatUnread)
        // A's own line turns "seen" only after B opens its drawer.
        until("the seen receipt at A") { a.state.chat.single().status == "seen" }

        // Leaving tells the other side, whose call ends.
        a.stop()
        until("B ended") { b.state.status == CallStatus.ENDED }
    }

    @Test
    fun opusTuningWritesOnlyNamedFmtpParameters() {
        // An audio m-line with payload 111 as opus; the loop tries it with an existing fmtp line
        // and with none.
        val opus = "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\na=rtpmap:111 opus/48000/2\r\n"
        for (sdp in listOf(opus + "a=fmtp:111 minptime=10;useinbandfec=1\r\n", opus)) {
            val fmtp = Regex("a=fmtp:111 ([^\r\n]*)").find(tuneOpusSdp(sdp))!!.groupValues[1]
            // Every ;-separated parameter needs a non-blank name before '=':
            // "minptime=10;useinbandfec=1" passes, while a stray ";x" or "=1" would fail.
            assertTrue(fmtp, fmtp.split(";").all { it.substringBefore("=").isNotBlank() })
        }
    }

    @Test
    fun controlsChangeTheEngineState() {
        val (code, hostKey) = guestRoom(video = true)
        val e = engine()
        e.start(code, "peer-v", "Vic", emptyList(), true, hostKey)
        // A video call with no headset starts on the speaker, camera on, front camera.
        assertTrue(e.state.speakerOn)
        assertTrue(e.state.cameraOn && e.state.frontCamera && !e.state.muted)

        e.setMuted(true)
        assertTrue(e.state.muted)
        e.setSpeakerOn(false)
        assertFalse(e.state.speakerOn)
        e.setCameraEnabled(false)
        assertFalse(e.state.cameraOn)
        e.switchCamera()
        // The camera switch completes asynchronously, hence the wait rather than an assertion.
        until("the rear camera") { !e.state.frontCamera }
        e.setMuted(false); e.setCameraEnabled(true)
        // Unmuting and turning the camera back on restore both states.
        assertTrue(!e.state.muted && e.state.cameraOn)
    }
}
