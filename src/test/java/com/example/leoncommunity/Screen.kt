package com.example.leoncommunity

import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.e2e.LocalDb
import com.example.leoncommunity.live.LiveSocket
import com.example.leoncommunity.ui.SecureShot
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app's screen as a user meets it, for tests: MainActivity launched through the manifest's
 * launcher intent, found by the text (or content description) on screen, tapped, typed into.
 * Network calls run on their own threads, so [waitFor] / [waitUntil] idle the main looper until
 * the screen gets there.
 */
class Screen private constructor(val controller: ActivityController<out ComponentActivity>) {
    val activity: ComponentActivity get() = controller.get()

    companion object {
        private var last: Screen? = null
        private val opened = ArrayList<Screen>()

        /** Ends the activity launched last (and those [open]ed beside it) and the app's live
         *  connection: left running, they would go on polling as whoever signs in next. */
        fun close() {
            LiveSocket.stop()
            opened.toList().forEach { it.end() }
            last?.end()
            last = null
        }

        /** An activity the app started (a call screen, say) from the intent it started it with. */
        fun <A : ComponentActivity> open(cls: Class<A>, intent: Intent): Screen =
            Screen(Robolectric.buildActivity(cls, intent).setup()).also { opened += it }

        /** Compose's main dispatcher counts its post and its frame callback as pending until they
         *  run; one that Robolectric dropped at an earlier test's end would keep it waiting for
         *  good (no recomposition, no frame), so both are posted again. */
        private fun wakeCompose() {
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun f(name: String) = d.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(d)
            val callback = f("dispatchCallback")
            (f("handler") as Handler).post(callback as Runnable)
            d.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        }

        /** Launches the app as the launcher does, with nothing left over from an earlier run. */
        fun launch(): Screen {
            close()
            Accounts.settle()
            wakeCompose()
            val app = RuntimeEnvironment.getApplication()
            // Singletons outlive a test in the same sandbox: start signed out, with an empty store.
            Api.clear(app)
            LocalDb.wipe(app)
            // FileProvider keeps each authority's folders, an earlier test's data folder among them.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            // The screenshot tab lies over the screen's right edge; a test that needs it turns it on.
            SecureShot.set(app, false)
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("the manifest has no launcher activity")
            return Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).also { last = it }
        }
    }

    /** Ends this screen's activity, as far as its lifecycle got. */
    fun end() {
        opened -= this
        val c = controller
        val state = c.get().lifecycle.currentState
        if (state.isAtLeast(Lifecycle.State.RESUMED)) c.pause()
        if (state.isAtLeast(Lifecycle.State.STARTED)) c.stop()
        if (state != Lifecycle.State.DESTROYED) c.destroy()
    }

    /** Lets [ms] of main-thread time pass: frames, recomposition, posted work; then lays the
     *  content out (Robolectric's window never draws, and Compose lays out when it draws). */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        roots().forEach { it.measureAndLayoutForTest() }
    }

    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The Compose roots of this activity's windows (its own, its dialogs'), the topmost first. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<ViewRootForTest> {
        val wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = (wm.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wm) as List<View>).toList()
        fun ours(v: View) = generateSequence(v.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
        return views.filter { it === activity.window.decorView || ours(it) }.flatMap { roots(it) }.reversed()
    }

    private fun strings(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** The nodes on screen (inside the window: a closed drawer's are not). */
    fun nodes(): List<SemanticsNode> = roots().flatMap { r ->
        val v = r.view
        r.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).filter {
            val b = it.boundsInWindow
            b.right > 0 && b.bottom > 0 && b.left < v.width && b.top < v.height && b.width > 0 && b.height > 0
        }
    }

    /** Every text and content description on screen, top to bottom. */
    fun texts(): List<String> = nodes().sortedBy { it.boundsInWindow.top }.flatMap(::strings)

    fun find(text: String): SemanticsNode? = nodes().firstOrNull { text in strings(it) }

    fun waitUntil(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (cond()) return
            Thread.sleep(5)
        }
        fail("timed out waiting for $what; on screen: ${texts()}")
    }

    /** Waits until [text] is on screen and returns its node. */
    fun waitFor(text: String, timeoutMs: Long = 30_000): SemanticsNode {
        var n: SemanticsNode? = null
        waitUntil("\"$text\"", timeoutMs) { find(text)?.also { n = it } != null }
        return n!!
    }

    fun count(text: String): Int = nodes().count { text in strings(it) }

    /** Taps [text] (a button, a row, an icon's description) through its click action. */
    fun click(text: String) = act(text, SemanticsActions.OnClick)

    /** Long-presses [text] through its long-click action. */
    fun longClick(text: String) = act(text, SemanticsActions.OnLongClick)

    private fun act(text: String, key: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        // The node that answers to the action: the one with the text, or the clickable around it.
        fun target(n: SemanticsNode): SemanticsNode? =
            generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(key) != null }
        var t: SemanticsNode? = null
        waitUntil("\"$text\" with ${key.name}") {
            t = nodes().filter { text in strings(it) }.firstNotNullOfOrNull(::target); t != null
        }
        t!!.config[key].action!!()
        idle()
    }

    /** Taps the middle of [text] (its [nth] node) with real touch events. */
    fun tap(text: String, nth: Int = 0) {
        waitUntil("\"$text\" #$nth") { count(text) > nth }
        val b = nodes().filter { text in strings(it) }[nth].boundsInWindow
        val x = (b.left + b.right) / 2f; val y = (b.top + b.bottom) / 2f
        val t = SystemClock.uptimeMillis()
        val decor = activity.window.decorView
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** A finger on [text] for [ms], then lifted. */
    fun hold(text: String, ms: Long) {
        val b = waitFor(text).boundsInWindow
        val x = (b.left + b.right) / 2f; val y = (b.top + b.bottom) / 2f
        val decor = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The gestures' hold timeouts run on the wall clock, the recorders on the looper's.
        repeat((ms / 20).toInt()) { val r = System.currentTimeMillis(); idle(20); Thread.sleep((20 - (System.currentTimeMillis() - r)).coerceAtLeast(0)) }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** Types [value] into the text field labelled (or hinted) [label]. */
    fun type(label: String, value: String) {
        waitUntil("a text field \"$label\"") { field(label) != null }
        field(label)!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private fun field(label: String) =
        nodes().firstOrNull { label in strings(it) && it.config.getOrNull(SemanticsActions.SetText) != null }

    /** Writes what the screen shows to a PNG (real pixels under @GraphicsMode(NATIVE)). */
    fun screenshot(out: File): File {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        out.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    /** Signs in with the stand-in's account [email] and waits for the chats list. */
    fun signIn(email: String, password: String = TestBackend.PASSWORD): Screen {
        type("Email", email)
        type("Password", password)
        click("Sign in")
        waitFor("New chat", 60_000)
        return this
    }

    /** An intent for the running app, as another app or a notification would send it. */
    fun deliver(intent: Intent) { controller.newIntent(intent); idle() }
}
