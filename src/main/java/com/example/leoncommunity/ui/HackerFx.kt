package com.example.leoncommunity.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.e2e.Chat
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlin.jvm.Synchronized

// Process-wide coordinator for the chat decode effect: the on/off
// setting, once-per-key claims and a cap on concurrent animations.
object HackerFx {
    private const val PREF = "hacker_fx"
    // On by default; the user's choice is kept in shared preferences.
    var enabled by mutableStateOf(true)
        private set
    fun load(ctx: Context) {
        // A missing key reads as on, matching the default.
        enabled = prefs(ctx).getBoolean("hacker_fx", true)
    }
    fun set(ctx: Context, on: Boolean) {
        enabled = on
        // The state changes at once, and apply() writes the preference in the background.
        prefs(ctx).edit().putBoolean("hacker_fx", on).apply()
    }
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("leon_community_ui", Context.MODE_PRIVATE)

    // Once per key for this process. A message's id is also marked as
    // done in the chat store, even when the effect is switched off.
    private val played = HashSet<String>()

    @Synchronized
    fun claim(ctx: Context, key: String, msgId: Long?): Boolean {
        // The key is recorded before the enabled and cap checks, so a key refused for either
        // reason is never retried in this process.
        if (!played.add(key)) return false
        // Marking also happens when the cap refuses the slot.
        if (msgId != null) Chat.markFxDone(ctx, msgId)
        if (!enabled) return false
        // Concurrency cap: at most 4 animations run at once.
        if (running >= MAX_AT_ONCE) return false
        // Each true result must be paired with exactly one release(), or the slot stays taken and
        // the cap shrinks.
        running++; return true
    }
    // Frees a slot taken by claim().
    @Synchronized
    fun release() { if (running > 0) running-- }
    private var running = 0
    private const val MAX_AT_ONCE = 4

    // Media that is fetched for the effect: photos, voice and video
    // notes always, anything else only up to 25 MiB (unknown size counts
    // as too big).
    fun waitsForDownload(m: Message): Boolean =
        m.media != null && (m.kind in listOf("photo", "voice", "video_note") ||
                (m.fileSize ?: Long.MAX_VALUE) <= 26_214_400L)

    // Glyph set for the scrambled text: hex, symbols and half-width katakana.
    const val GLYPHS = "01ABCDEF0123456789#\$%&*+=<>/\\|{}[]@?!ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉ"

    // Deterministic glyph string for the sealed boxes. Seeded so a
    // recomposition never reshuffles it.
    fun sealed(seed: Long, length: Int = 18): String {
        // The same seed and length always give the same string, so sealed(7) returns the same 18
        // glyphs on every call.
        val rnd = Random(seed)
        return (0 until length).map { GLYPHS[rnd.nextInt(GLYPHS.length)] }.joinToString("")
    }

    internal val Neon = Color(0xFF34D399)
    internal val Void = Color(0xFF020B07)
    internal val NeonHot = Color(0xFFD1FFEA)

    // Frame time of the effect, in milliseconds.
    private const val FRAME = 33L
    internal suspend fun tick() {
        // At 33 ms per frame the effect runs at about 30 frames per second.
        delay(FRAME)
    }
}
