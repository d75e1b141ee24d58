package com.example.leoncommunity.media

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import java.lang.ref.WeakReference

/**
 * Global press/tap trails: every touch draws a fading trail + a ring where the
 * finger is, on top of the screen.
 *
 * One overlay [View] is appended to the decor view of each watched window when
 * it is first needed (or has been detached), so it draws above the app content.
 * It never claims touches (`isClickable`/`isFocusable` false), so input passes
 * straight through. Drawing is gated by [active].
 */
object TouchTrails {

    /** Master gate; switching it off clears every overlay. */
    @Volatile var active: Boolean = false
        set(on) {
            field = on
            // Overlays are only reached through weak references, so windows that are already gone
            // are skipped.
            if (!on) views.forEach { it.get()?.clear() }
        }

    private val views = mutableListOf<WeakReference<TrailView>>()

    /**
     * Start watching [a]'s raw touches by wrapping its window callback.
     * Idempotent per window.
     */
    fun watch(a: Activity) {
        val win = a.window ?: return
        val orig = win.callback ?: return
        // An already wrapped callback is left alone, so calling this twice never stacks two
        // wrappers on one window.
        if (orig is Tap) return
        win.callback = Tap(a, orig)
    }

    /** Delegating Window.Callback that mirrors MotionEvents into the overlay. */
    private class Tap(
        private val activity: Activity,
        private val orig: Window.Callback,
    ) : Window.Callback by orig {
        private var view: TrailView? = null

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // The trail sees each event before the window handles it, even if content consumes it.
            // The original result is returned unchanged, so input behaves as without the wrapper.
            if (active) trail()?.on(event)
            return orig.dispatchTouchEvent(event)
        }

        private fun trail(): TrailView? {
            // A cached overlay is reused only while attached. Once detached, a fresh one is
            // appended to the decor view.
            view?.takeIf { it.parent != null }?.let { return it }
            val decor = activity.window?.decorView as? ViewGroup ?: return null
            val v = TrailView(activity)
            decor.addView(v, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            view = v
            // Held weakly so this global list never keeps an activity's views alive.
            views += WeakReference(v)
            return v
        }
    }

    private class TrailView(ctx: Context) : View(ctx) {
        private data class Dot(val x: Float, val y: Float, val t: Long)

        private val dots = ArrayDeque<Dot>()
        private val lifeMs = 550L
        private val d = ctx.resources.displayMetrics.density
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66FFFFFF }
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2.5f * d; color = 0xFF34D399.toInt()
        }
        private val tail = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF34D399.toInt() }
        // Currently pressed pointers → where to anchor the live ring.
        private val pressed = HashMap<Int, Pair<Float, Float>>()

        init { isClickable = false; isFocusable = false; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

        fun clear() { dots.clear(); pressed.clear(); invalidate() }

        fun on(e: MotionEvent) {
            val now = SystemClock.uptimeMillis()
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                    for (i in 0 until e.pointerCount) {
                        pressed[e.getPointerId(i)] = e.getX(i) to e.getY(i)
                        dots += Dot(e.getX(i), e.getY(i), now)
                    }
                MotionEvent.ACTION_MOVE ->
                    for (i in 0 until e.pointerCount) {
                        pressed[e.getPointerId(i)] = e.getX(i) to e.getY(i)
                        dots += Dot(e.getX(i), e.getY(i), now)
                    }
                // Only the lifted pointer loses its ring. Its dots stay and fade out.
                MotionEvent.ACTION_POINTER_UP -> pressed.remove(e.getPointerId(e.actionIndex))
                // All rings go at once, but trail dots remain until they age past the lifetime.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pressed.clear()
            }
            // Dots are appended in time order, so dropping from the front discards the oldest
            // first.
            while (dots.size > 120) dots.removeFirst()
            // Stay on top whenever a touch begins, even after content changes.
            if (e.actionMasked == MotionEvent.ACTION_DOWN) bringToFront()
            postInvalidateOnAnimation()
        }

        override fun onDraw(canvas: Canvas) {
            val now = SystemClock.uptimeMillis()
            // Because dots are time-ordered, pruning stops at the first one still within the
            // lifetime.
            while (dots.isNotEmpty() && now - dots.first().t > lifeMs) dots.removeFirst()
            // Fading trail.
            for (p in dots) {
                // At 275 ms old, a is 0.5, giving alpha 70 and a 10 dp radius.
                val a = 1f - (now - p.t).toFloat() / lifeMs   // 1 → 0
                tail.alpha = (a * 140).toInt().coerceIn(0, 255)
                canvas.drawCircle(p.x, p.y, (6f + 8f * a) * d, tail)
            }
            // Live press ring under each pointer.
            for ((x, y) in pressed.values) {
                canvas.drawCircle(x, y, 22f * d, fill)
                canvas.drawCircle(x, y, 22f * d, ring)
            }
            // Redraws continue without new events until every dot has faded and no pointer is
            // down.
            if (dots.isNotEmpty() || pressed.isNotEmpty()) postInvalidateOnAnimation()
        }
    }
}
