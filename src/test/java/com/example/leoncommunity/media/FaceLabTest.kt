package com.example.leoncommunity.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.leoncommunity.Accounts
import com.example.leoncommunity.Screen
import com.example.leoncommunity.TestBackend
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.ui.Uploads
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.device.Mic

/** The Video Lab from the drawer, and the face disguise of round video notes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceLabTest {
    @Before fun start() = Accounts.reset()
    @After fun end() = Accounts.reset()

    private fun signedIn() = Screen.launch().signIn(TestBackend.newUser("Alice").second)

    /** Scrolls the lists on screen down until [text] is in view. */
    private fun Screen.reach(text: String) = waitUntil("\"$text\" in view") {
        find(text) != null || nodes().forEach { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 300f) }.let { false }
    }

    /** A light background, a skin-toned face, dark hair above it and a dark beard on the chin. */
    private fun portrait(): Bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(200, 205, 210))
        val c = Canvas(this)
        fun box(l: Int, t: Int, r: Int, b: Int, color: Int) = c.drawRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat(), Paint().apply { this.color = color })
        box(25, 15, 95, 40, Color.rgb(40, 30, 20))
        box(30, 40, 90, 110, Color.rgb(220, 170, 130))
        box(42, 92, 78, 122, Color.rgb(60, 45, 35))
    }

    @Test
    fun videoLabRecoloursHairAndBeardOfAPickedPhoto() {
        val s = signedIn()
        File(VideoLab.dir(s.activity), VideoLab.SEG).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { 1 }) }
        s.click("Menu")
        s.click("Video Lab")
        s.click("Pick a photo")
        val png = File(s.activity.cacheDir, "me.png").apply { outputStream().use { portrait().compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val pick = shadowOf(s.activity).nextStartedActivityForResult
        shadowOf(s.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        s.waitUntil("the restyled photo and its timing") { s.texts().any { it.matches(Regex("segment \\d+ ms · restyle \\d+ ms")) } }
        s.click("Blonde")
        s.click("Remove (rough)")
        s.waitUntil("hair and beard counted") {
            s.texts().any { Regex("hair (\\d+) px · beard (\\d+) px · face \\d+×\\d+ at .*").matchEntire(it)?.groupValues?.let { g -> g[1].toInt() > 0 && g[2].toInt() > 0 } == true }
        }
        s.waitFor("Result")
        assertFalse("no error after two chips in a row", s.texts().any { "composition" in it })
        s.click("Show the segmentation map")
        s.waitUntil("the map and its timing") { s.texts().any { it.matches(Regex("segment \\d+ ms · map \\d+ ms")) } }
    }

    @Test
    fun videoLabShowsAFrontCameraShotUpright() {
        val s = signedIn()
        s.click("Menu")
        s.click("Video Lab")
        s.click("Take a photo")
        // The sensor gives the portrait on its side, with the 90 degrees that turn it upright.
        ImageCapture.frame = portrait().let { Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(-90f) }, true) }
        ImageCapture.rotation = 90
        try {
            s.reach("Shoot")
            s.click("Shoot")
            s.reach("Photo")
        } finally { ImageCapture.rotation = 0 }
        s.nodes().forEach { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 2000f) }
        s.idle()
        val shown = s.find("Photo")!!.boundsInWindow
        assertTrue("upright: $shown", shown.height > shown.width)
    }

    /** The face pack on the stand-in. The real pack pins 570 MB of networks; the test pins its own
     *  small files under the same names (and a 512x512 identity emap) in FaceModel's parts. */
    private fun serveFacePack(ctx: android.content.Context) {
        val emap = ByteBuffer.allocate(512 * 512 * 4).order(ByteOrder.LITTLE_ENDIAN).apply { for (i in 0 until 512) putFloat((i * 513) * 4, 1f) }.array()
        val files = FaceModel.parts.associate { it.name to if (it.name == "inswapper_emap.bin") emap else "${it.name} stand-in".toByteArray() }
        TestBackend.server.packs.root = File(ctx.cacheDir, "packs").apply {
            files.forEach { (n, b) -> File(this, "face-ai/v1/$n").apply { parentFile!!.mkdirs(); writeBytes(b) } }
        }
        val sha = { b: ByteArray -> MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) } }
        val parts = files.map { (n, b) -> ModelPack.Part(n, b.size.toLong(), sha(b)) }
        for ((f, v) in listOf("parts" to parts, "totalBytes" to parts.sumOf { it.size }))
            ModelPack::class.java.getDeclaredField(f).apply { isAccessible = true }.set(FaceModel, v)
    }

    @Test
    fun aRoundNoteGoesOutThroughTheFaceDisguiseWhenItIsOnAndUntouchedWhenOff() {
        val bob = Accounts.create("Bob").signIn().also { Accounts.switchTo(null) }
        val (alice, email) = TestBackend.newUser("Alice")
        val s = Screen.launch().signIn(email)
        bob.run { Api.send(this, alice, "hi Alice") }
        Accounts.switchTo(null)
        val ctx = s.activity
        shadowOf(ctx.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        serveFacePack(ctx)
        /** Opens Face disguise from Settings. */
        fun facePage() {
            s.click("Menu")
            s.click("Settings")
            s.reach("Disguise my face (beta)")
            s.click("Disguise my face (beta)")
            s.waitFor("Every face is made up")
        }
        /** The switch of the page's "Use it" row, then back to the chats. */
        fun flip() {
            s.reach("Disguise my face in videos")
            val row = s.waitFor("Disguise my face in videos").boundsInWindow
            s.nodes().first { SemanticsProperties.ToggleableState in it.config && it.boundsInWindow.let { b -> b.top < row.bottom && b.bottom > row.top } }
                .config[SemanticsActions.OnClick].action!!()
            s.click("Back")
        }
        /** Alice records a round note in her chat with Bob (a tap switches the mic to video); the file Bob gets. */
        fun note(n: Int): File {
            s.click("Bob")
            s.tap("Record voice message")
            s.hold("Record video message", 1_000)
            s.waitUntil("the note to leave", 60_000) {
                Uploads.of(bob.id).isEmpty() && runBlocking { Api.thread(ctx, bob.id, network = false) }.messages.count { it.kind == "video_note" && it.sent } == n
            }
            var got: File? = null
            s.waitUntil("Bob to get it", 60_000) {
                bob.sync()
                got = bob.run { Api.thread(this, alice, network = false).messages.filter { it.kind == "video_note" }.getOrNull(n - 1)?.let { Api.mediaFile(this, it.media!!) } }
                Accounts.switchTo(null)
                got != null
            }
            s.click("Back")
            return got!!
        }
        facePage()
        s.reach("Download ${FaceModel.totalBytes / 1_000_000} MB")
        s.click("Download ${FaceModel.totalBytes / 1_000_000} MB")
        s.waitFor("Ready on this phone", 60_000)
        assertEquals(ModelPack.State.READY, FaceModel.state)
        assertTrue(FaceId.swapAvailable(ctx))
        // A test photo of the portrait shows its made-up face.
        ImageCapture.frame = portrait()
        s.reach("Take a test photo")
        s.click("Take a test photo")
        val cancel = s.waitFor("Cancel").boundsInWindow
        // The shutter, beside "Cancel", has no label.
        s.nodes().first { SemanticsActions.OnClick in it.config && it.boundsInWindow.let { b -> b.left >= cancel.right && b.top < cancel.bottom && b.bottom > cancel.top } }
            .config[SemanticsActions.OnClick].action!!()
        s.waitFor("Your made-up face")
        // With a model file gone a new face can't be drawn; adopting it keeps the old face shown as no face of the new seed.
        val emap = File(FaceModel.dir(ctx), "inswapper_emap.bin")
        val emapBytes = emap.readBytes().also { emap.delete() }
        s.click("New face")
        s.waitFor("The face models aren't on this phone.")
        s.click("Use this face")
        emap.writeBytes(emapBytes)
        flip()
        assertFalse("no face kept for the new seed", File(ctx.filesDir, "face/shown-${java.lang.Long.toHexString(FaceFx.currentSeed(ctx))}.jpg").exists())
        assertTrue(FaceFx.enabled)
        // The recording (the mic stand-in's WAV) went through the face swap: its encoded video (with no
        // frames: Robolectric's decoders give no output images) and its sound track went in its place.
        val swapped = note(1).readBytes()
        assertTrue(swapped.isNotEmpty())
        assertArrayEquals(Mic.heard(swapped.size / 32L).copyOfRange(44, 44 + swapped.size), swapped)
        assertTrue(Attachments.outgoing(ctx).listFiles().orEmpty().none { it.name.startsWith("note-") })

        facePage()
        flip()
        assertFalse(FaceFx.enabled)
        // The recording as the mic stand-in wrote it.
        val plain = note(2)
        assertArrayEquals(Mic.heard(Mic.durationMs(plain.path).toLong()), plain.readBytes())
    }
}
