package com.example.leoncommunity.live

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.ui.theme.emerald
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Live typing presence.
 *
 *  - Outgoing: throttled (min [RESEND_MS] per identical action, `stop` only after a
 *    tracked action), fire-and-forget.
 *  - Incoming: map peer → action + expiry; an entry is ignored once it has expired.
 */
object Typing {

    private const val RESEND_MS = 3_500L   // min gap between identical actions
    private const val SHOW_MS = 6_000L     // incoming indicator lifetime

    /**
     * SupervisorJob keeps one failed post from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** peer → action + expiry of incoming typing state. */
    private val remote = mutableStateMapOf<Long, Pair<String, Long>>()

    /** Records an incoming action for a peer; `stop` removes it. */
    fun onRemote(peer: Long, action: String) {
        if (action == "stop") remote.remove(peer)
        else remote[peer] = action to (System.currentTimeMillis() + SHOW_MS)
    }

    /** Drops any incoming typing state for the peer. */
    fun clear(peer: Long) {
        remote.remove(peer)
    }

    /** What to render for a peer right now ("typing" / "sending a photo" / …), or null. */
    fun label(peer: Long, now: Long = System.currentTimeMillis()): String? {
        val (a, exp) = remote[peer] ?: return null
        // Expired entries stay in the map and are only ignored here. For example, one set at 10000
        // ms shows until 16000 ms.
        if (now > exp) return null
        return when (a) {
            "photo" -> "sending a photo"
            "file" -> "sending a file"
            "video" -> "sending a video"
            "audio" -> "sending music"
            "voice" -> "sending a voice message"
            "video_note" -> "sending a video message"
            "recording" -> "recording a voice message"
            "recording_video" -> "recording a video message"
            "typing" -> "typing"
            else -> null
        }
    }

    /** Call on every composer change. Handles state transitions + throttle. */
    fun send(ctx: Context, peer: Long, action: String) {
        // Non-positive peers and the user's own id never get presence sent.
        if (peer <= 0 || peer == Api.myId(ctx)) return
        val now = System.currentTimeMillis()
        val last = lastSent[peer]
        // Only a repeat of the same action is throttled, and a different action goes out at once.
        // For example, "typing" at 0 ms, again at 2000 ms is dropped, and again at 3600 ms is
        // sent.
        if (action != "stop" && last?.first == action && now - last.second < RESEND_MS) return
        // nothing was sent on this thread, so there is nothing to stop
        if (action == "stop" && last == null) return
        // This is recorded before the request runs, so a failed post still counts toward the
        // throttle.
        if (action == "stop") lastSent.remove(peer) else lastSent[peer] = action to now
        scope.launch {
            try {
                val req = Request.Builder()
                    .url(Api.BASE + "/community/typing/" + peer)
                    .header("Authorization", "Bearer " + Api.token(ctx))
                    .post(JSONObject().put("a", action).toString().toRequestBody(Api.JSON))
                    .build()
                // The response is closed unread to release the connection.
                Api.client.newCall(req).execute().close()
            } catch (_: Exception) {
                // presence is best-effort — a lost indicator is acceptable
            }
        }
    }

    private val lastSent = ConcurrentHashMap<Long, Pair<String, Long>>()
}

/** Shows "<X> is typing…" while peers type, else the supplied idle text. */
@Composable
fun PeerStatusLine(peer: Long, fallback: String, fallbackColor: Color) {
    var tick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Re-reading the clock every 350 ms lets stale typing entries drop out and drives the dot
    // animation. The loop restarts when peer changes.
    LaunchedEffect(peer) { while (true) { delay(350); tick = System.currentTimeMillis() } }
    val typing = Typing.label(peer, tick)
    if (typing != null) {
        // The dot count cycles 1, 2, 3 once per 350 ms tick. For example, a tick of 700 gives 700
        // / 350 = 2, then 2 % 3 + 1 = 3 dots.
        Text(typing + ".".repeat(((tick / 350) % 3 + 1).toInt()), color = emerald, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    } else {
        Text(fallback, color = fallbackColor, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
