/*
 * Holds the theme mode as Compose state, persists it in private preferences, and resolves it into
 * a Palette on every read.
 */
package com.example.leoncommunity.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 'system' follows the phone, 'light' / 'dark' are fixed. Persisted. */
object ThemeState {
    var mode by mutableStateOf("dark")          // "system" | "light" | "dark"
    /**
     * Set by LeonCommunityTheme on each composition and consulted only in "system" mode.
     */
    var systemDark by mutableStateOf(true)

    fun load(ctx: Context) {
        mode = ctx.getSharedPreferences("leon_community_ui", Context.MODE_PRIVATE)
            .getString("theme", "dark") ?: "dark"
    }

    /**
     * The state changes before the asynchronous apply(), so the UI repaints without waiting for
     * the write.
     */
    fun set(ctx: Context, value: String) {
        mode = value
        ctx.getSharedPreferences("leon_community_ui", Context.MODE_PRIVATE)
            .edit().putString("theme", value).apply()
    }

    /**
     * Any unrecognised mode falls back to DarkHacker.
     */
    val palette: Palette
        get() = when {
            mode == "light" -> LightHacker
            mode == "system" -> if (systemDark) DarkHacker else LightHacker
            else -> DarkHacker
        }
}
