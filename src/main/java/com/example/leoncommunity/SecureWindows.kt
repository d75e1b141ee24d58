package com.example.leoncommunity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * Setzt FLAG_SECURE auf allen verfolgten Activities, solange kein Tag
 * gehalten wird. Ist mindestens ein Tag gehalten, wird FLAG_SECURE
 * entfernt.
 */
object SecureWindows {

    private val main = Handler(Looper.getMainLooper())
    private val live = mutableListOf<WeakReference<Activity>>()
    /**
     * A set, so holding one tag twice counts once and one release frees it.
     */
    private val holds = mutableSetOf<String>()

    /**
     * Call on the main thread: these lists are unsynchronized, and hold also mutates them there.
     */
    fun track(a: Activity) {
        live += WeakReference(a)
        apply(a)
    }

    fun untrack(a: Activity) {
        // Also prunes references whose Activity was already collected.
        live.removeAll { it.get() == null || it.get() === a }
    }

    /**
     * Hält den Tag (true) bzw. gibt ihn frei (false) und wendet den
     * Zustand auf dem Haupt-Thread auf alle noch lebenden Activities an.
     */
    fun hold(tag: String, on: Boolean) = main.post {
        if (on) holds += tag else holds -= tag
        live.removeAll { it.get() == null }
        live.forEach { it.get()?.let(::apply) }
    }

    private fun apply(a: Activity) {
        if (holds.isEmpty()) {
            a.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            a.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
