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
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/* ----------------- Decrypting text (AnnotatedString + whole bubble) ----------------- */

private val dimNeon = SpanStyle(color = HackerFx.Neon.copy(alpha = 0.7f))
private val hotNeon = SpanStyle(color = HackerFx.NeonHot, fontWeight = FontWeight.Bold)

@Composable
fun DecryptingText(
    key: String,
    text: String,
    size: TextUnit,
    color: Color,
    msgId: Long? = null,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    // Only a claimed key animates. Otherwise the final content shows immediately and nothing is
    // released.
    val playOnce = remember(key) { enabled && HackerFx.claim(ctx, key, msgId) }
    if (!playOnce) { content(); return }

    // Runs 22 ms per character plus 500 ms, capped at 1900 ms: 40 chars give 1380 ms, and 64 or
    // more chars hit the cap.
    val totalMs = remember(key) { (text.length * 22L + 500L).coerceAtMost(1900L) }
    val lockAt = remember(key) {
        // Seeded from the key, so a given key always locks its characters in the same order. Each
        // lock time falls between 15% and 100% of the run.
        val r = Random(key.hashCode())
        FloatArray(text.length) { 0.15f + 0.85f * r.nextFloat() }
    }
    val glyphs = remember(key) { CharArray(text.length) { HackerFx.GLYPHS[Random.nextInt(HackerFx.GLYPHS.length)] } }
    val rich = remember(key) { mutableStateOf(AnnotatedString("")) }
    val finished = remember(key) { mutableStateOf(false) }

    // The finished path releases inside the effect, so this only releases a run cut short and
    // never releases twice.
    DisposableEffect(key) { onDispose { if (!finished.value) HackerFx.release() } }

    LaunchedEffect(key) {
        val start = System.currentTimeMillis()
        var frame = 0
        while (true) {
            val elapsed = System.currentTimeMillis() - start
            if (elapsed >= totalMs) break
            val p = elapsed.toFloat() / totalMs
            // On every other frame, each noise glyph has a 50% chance of being replaced.
            if (frame++ % 2 == 0) {
                for (i in glyphs.indices) {
                    if (Random.nextFloat() < 0.5f) glyphs[i] = HackerFx.GLYPHS[Random.nextInt(HackerFx.GLYPHS.length)]
                }
            }
            // A character stays highlighted for 140 ms after it locks, expressed as progress: with
            // totalMs 1400 this is 0.1.
            val flash = 140f / totalMs
            // The cursor toggles every 260 ms.
            rich.value = compose(text, glyphs, lockAt, p, flash, color, cursorOn = (elapsed / 260) % 2 == 0L)
            HackerFx.tick()
        }
        finished.value = true
        HackerFx.release()
    }

    if (finished.value) content() else Text(text = rich.value, fontSize = size)
}

private fun compose(
    text: String, glyphs: CharArray, lockAt: FloatArray, p: Float, flash: Float, color: Color, cursorOn: Boolean,
): AnnotatedString = buildAnnotatedString {
    val body = SpanStyle(color = color)
    var i = 0
    while (i < text.length) {
        // 0=locked, 1=just-locked (highlight), 2=noise
        fun stateOf(k: Int): Int {
            // Whitespace never scrambles, so word gaps and line breaks hold their final shape
            // throughout.
            if (text[k].isWhitespace()) return 0
            val t = lockAt[k]
            return when { p >= t + flash -> 0; p >= t -> 1; else -> 2 }
        }
        val s = stateOf(i)
        val sb = StringBuilder()
        // Runs of characters in the same state share one span instead of getting one span each.
        while (i < text.length && stateOf(i) == s) {
            sb.append(if (s == 2) glyphs[i] else text[i])
            i++
        }
        withStyle(if (s == 0) body else if (s == 1) hotNeon else dimNeon) { append(sb) }
    }
    if (cursorOn) withStyle(SpanStyle(color = HackerFx.Neon)) { append(" ▌") }
}

/* ----------------- Screen wipe (corruption) ----------------- */

/**
 * Hacker-mode media gate: while [waitMedia] is still pending in [Chat], this modifier covers the
 * area with noise, a sweeping scan line and a "DECRYPTING" label (for at most 90 seconds), then
 * plays the wipe reveal from 0%. When the effect isn't claimed the modifier is returned unchanged.
 */
@Composable
fun Modifier.hackerReveal(
    key: String,
    enabled: Boolean = true,
    /** The media awaiting its download; null = nothing to wait for, the wipe plays right away. */
    waitMedia: String? = null,
    msgId: Long? = null,
    durationMs: Int = 950,
): Modifier {
    val ctx = LocalContext.current
    val playOnce = remember(key) { enabled && HackerFx.claim(ctx, key, msgId) }
    if (!playOnce) return this

    val waiting = remember(key) { mutableStateOf(waitMedia != null) }
    val waitMs = remember(key) { mutableLongStateOf(0L) }
    val wipe = remember(key) { Animatable(0f) }
    // A plain array rather than Compose state, because flipping it must not recompose. It lets
    // either the effect or onDispose release, whichever comes first, and only once.
    val released = remember(key) { booleanArrayOf(false) }

    DisposableEffect(key) { onDispose { if (!released[0]) { released[0] = true; HackerFx.release() } } }

    LaunchedEffect(key) {
        val t0 = System.currentTimeMillis()
        if (waitMedia != null) {
            val deadline = t0 + 90_000L // hard timeout: stop waiting after 90 s
            var nextStateCheck = 0L
            while (waiting.value) {
                waitMs.longValue = System.currentTimeMillis() - t0
                // the disk check runs at most once every 300 ms
                if (waitMs.longValue >= nextStateCheck) {
                    nextStateCheck = waitMs.longValue + 300L
                    val state = withContext(Dispatchers.IO) {
                        // A failing check counts as READY, so an error ends the wait instead of
                        // stalling it.
                        runCatching { Chat.mediaState(ctx, waitMedia) }.getOrDefault(Chat.MediaState.READY)
                    }
                    // Waiting stops once the media leaves PENDING or 90 s have passed, whichever
                    // comes first.
                    if (state != Chat.MediaState.PENDING || System.currentTimeMillis() > deadline) waiting.value = false
                }
                if (waiting.value) HackerFx.tick() // the busy terminal still types while streaming
            }
            // short pause before the wipe starts
            delay(120)
        }
        wipe.animateTo(1f, tween(durationMs, easing = FastOutSlowInEasing))
        if (!released[0]) { released[0] = true; HackerFx.release() }
    }

    val cell = with(LocalDensity.current) { 9.dp.toPx() }
    val band = with(LocalDensity.current) { 2.dp.toPx() }
    val measurer = rememberTextMeasurer()
    val streamStyle = remember {
        TextStyle(
            color = HackerFx.Neon, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace, letterSpacing = 2.sp,
        )
    }
    return this.drawWithContent {
        if (waiting.value) {
            // still waiting for the media: noise + sweep bar + label
            val now = waitMs.longValue
            // The noise pattern changes every 66 ms. Between changes, redraws reuse the same seed
            // and repaint an identical pattern.
            drawNoise(0f, size.height, (now / 66).toInt(), key, cell)
            // The line sweeps from top to bottom once every 1300 ms.
            drawScanLine(size.height * ((now % 1300L) / 1300f), cell, band)
            // Shows 0 to 3 dots, advancing every 350 ms.
            val label = "DECRYPTING" + ".".repeat(((now / 350L) % 4).toInt())
            val tl = measurer.measure(label, streamStyle)
            // The label is drawn only if it fits with 8 px to spare in each direction.
            if (size.width > tl.size.width + 8 && size.height > tl.size.height + 8) {
                val x = (size.width - tl.size.width) / 2f
                val y = (size.height - tl.size.height) / 2f
                drawRect(HackerFx.Void.copy(alpha = 0.8f), Offset(x - 6f, y - 3f), Size(tl.size.width + 12f, tl.size.height + 6f))
                drawText(tl, topLeft = Offset(x, y))
            }
            // no drawContent(): the media isn't ready yet
        } else {
            val p = wipe.value
            if (p >= 1f) {
                drawContent()
            } else {
                val h = size.height * p
                // Full above the line; noise + sweep just below it.
                clipRect(left = 0f, top = 0f, right = size.width, bottom = h) { this@drawWithContent.drawContent() }
                // The noise takes 20 distinct patterns over the whole wipe.
                drawNoise(h, size.height, frame = (p * 20).toInt(), key = key, cell = cell)
                drawScanLine(h, cell, band)
            }
        }
    }
}

private fun DrawScope.drawNoise(top: Float, bottom: Float, frame: Int, key: String, cell: Float) {
    drawRect(HackerFx.Void, Offset(0f, top), Size(size.width, bottom - top))
    val r = Random(frame * 7919 + key.hashCode())
    var y = top
    while (y < bottom) {
        var x = 0f
        while (x < size.width) {
            val v = r.nextFloat()
            // About 30% of cells light up, with alpha from 0.1 up to 0.43.
            if (v < 0.3f) {
                // A 1 px inset leaves a gap between cells. The height is clamped so the last row
                // stays above bottom.
                drawRect(HackerFx.Neon.copy(alpha = 0.1f + v * 1.1f), Offset(x + 1, y + 1), Size(cell - 2, (cell - 2).coerceAtMost(bottom - y)))
            }
            x += cell
        }
        y += cell
    }
}

private fun DrawScope.drawScanLine(y: Float, cell: Float, band: Float) {
    // The fading trail reaches 4 cells above the line and is clipped at the top edge.
    val start = y - 4 * cell
    val top = start.coerceAtLeast(0f)
    // When the line sits at the top, the trail would have zero height, so it is skipped.
    if (y > top) {
        drawRect(
            Brush.verticalGradient(listOf(Color.Transparent, HackerFx.Neon.copy(alpha = 0.35f)), start, y),
            Offset(0f, top), Size(size.width, y - top),
        )
    }
    drawRect(HackerFx.NeonHot, Offset(0f, y - band / 2f), Size(size.width, band))
}
