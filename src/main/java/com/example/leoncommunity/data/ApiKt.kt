package com.example.leoncommunity.data

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.math.min

import kotlinx.coroutines.delay

import org.json.JSONArray
import org.json.JSONObject

/** True when a failure means "the request never reached the backend" — an [IOException]
 *  somewhere in the cause chain. An [ApiException] found first in the chain never is. */
internal fun Throwable.isNetwork(): Boolean {
    var t: Throwable? = this
    while (t != null) {
        // An ApiException is checked before IOException, so one that wraps an IOException still
        // counts as non-network.
        if (t is ApiException) return false
        if (t is IOException) return true
        t = t.cause
    }
    return false
}

/** User-facing text for a failure: network problems in one plain voice, everything else shows
 *  the exception's own message — falling back to [fallback] when it is missing or blank. */
internal fun Throwable.userMessage(fallback: String): String =
    if (isNetwork()) "No internet connection — try again in a moment"
    else message?.takeIf { it.isNotBlank() } ?: fallback

/** Runs [block], retrying ONLY network failures (see [isNetwork]). Exponential backoff starting
 *  at 600ms and capped at 2.5s, the whole thing bounded by [budgetMs] (8s by default).
 *  Other errors and cancellation are never retried. */
internal suspend fun <T> retryOnNetwork(
    budgetMs: Long = 8000,
    block: suspend () -> T,
): T {
    val deadline = System.currentTimeMillis() + budgetMs
    var delayMs = 600L
    while (true) {
        try {
            return block()
        } catch (t: Exception) {
            // Rethrown first so a cancelled coroutine is never retried or held up by a delay.
            if (t is CancellationException) throw t
            if (!t.isNetwork()) throw t
            // With 8000ms and instant failures, the waits are 600, 1200, 2400 and 2500; a further
            // 2500 would end at 9200, so the fifth failure is thrown.
            if (System.currentTimeMillis() + delayMs > deadline) throw t
        }
        delay(delayMs)
        delayMs = min(delayMs * 2, 2500L)
    }
}

/** Text shown in a reply preview / forwarded snippet for a message of [kind]. */
internal fun replyLabel(kind: String, body: String?, fileName: String?, durationMs: Long? = null): String {
    fun dur() = if (durationMs != null && durationMs > 0)
        " · %d:%02d".format(durationMs / 60000, (durationMs / 1000) % 60) else ""
    return when (kind) {
        "photo" -> body?.ifBlank { "Photo" } ?: "Photo"
        "video" -> when {
            !body.isNullOrBlank() -> body
            else -> "Video" + dur()
        }
        "video_note" -> "Video message" + dur()
        "voice" -> "Voice message" + dur()
        "file" -> fileName ?: "File"
        "audio" -> fileName ?: "Music"
        "contact" -> runCatching { JSONObject(body ?: "").optString("name") }
            .getOrNull()?.ifEmpty { null } ?: "Contact"
        "location" -> runCatching { JSONObject(body ?: "").optString("label") }
            .getOrNull()?.ifEmpty { null } ?: "Location"
        "call_video" -> "Video call"
        "call_voice" -> "Voice call"
        else -> body ?: ""
    }.oneLine()
}

internal fun String.oneLine() = replace(Regex("\\s+"), " ").trim()

/** True when the text's first strong-direction character is right-to-left. */
internal fun String.isRtl(): Boolean {
    // Neutral and weak characters are skipped; text with no strong character counts as
    // left-to-right.
    for (ch in this) when (Character.getDirectionality(ch)) {
        Character.DIRECTIONALITY_RIGHT_TO_LEFT,
        Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> return true
        Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return false
    }
    return false
}

/** ICE server codec: `[{urls:[…], username, credential}, …]`. */
internal fun encodeIce(list: List<IceServer>): String {
    val arr = JSONArray()
    for (s in list) {
        val o = JSONObject().put("urls", JSONArray(s.urls))
        o.put("username", s.username)
        o.put("credential", s.credential)
        arr.put(o)
    }
    return arr.toString()
}

internal fun decodeIce(json: String): List<IceServer> {
    // Only unreadable top-level JSON gives an empty list; an entry that is not an object, or has
    // no "urls", still throws.
    val arr = try { JSONArray(json) } catch (e: Exception) { JSONArray() }
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val urls = buildList { for (j in 0 until o.getJSONArray("urls").length()) add(o.getJSONArray("urls").getString(j)) }
            // A missing key or a JSON null both give null rather than the text "null".
            add(IceServer(urls, if (o.isNull("username")) null else o.optString("username"),
                if (o.isNull("credential")) null else o.optString("credential")))
        }
    }
}
