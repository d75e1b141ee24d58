package com.example.leoncommunity.live

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.ui.theme.emerald
import kotlinx.coroutines.delay

/** Live "X is typing…" indicator. */
object Typing {

    fun label(senderId: Long, now: Long = System.currentTimeMillis()): String? {
        // The senderId is excluded, and only entries younger than TYPING_FRESH_MS count.
        val names = Agora.typing.value
            .filter { (id, t) -> id != senderId && now - t < TYPING_FRESH_MS }
            .map { (id, _) -> senderName(id) }
        return when {
            names.isEmpty() -> null
            names.size == 1 -> "${names[0]} is typing"
            names.size == 2 -> "${names[0]} and ${names[1]} are typing"
            else -> "${names[0]} and ${names.size - 1} others are typing"
        }
    }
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
