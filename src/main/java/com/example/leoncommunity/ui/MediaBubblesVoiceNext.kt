package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.State
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.VoicePlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Next voice message or video note with media after [fromId] in [messages], or null if there's none.
 * If [fromId] isn't in [messages], [externalNext] is asked instead.
 */
private suspend fun nextVoice(
    fromId: Long,
    externalNext: (suspend (Long) -> VoicePlayer.Next?)?,
    messages: State<List<Message>>,
    activeChat: String,
    ctx: Context,
): VoicePlayer.Next? {
    // Read once so the index and the search see the same list.
    val list = messages.value
    val i = list.indexOfFirst { it.id == fromId }
    // An id not in this list is passed to externalNext; with no externalNext, the result is null.
    if (i < 0) return externalNext?.invoke(fromId)
    // Only later messages count, skipping deleted ones and those without media.
    val m = list.drop(i + 1).firstOrNull { (it.kind == "voice" || it.kind == "video_note") && it.media != null && !it.deleted } ?: return null
    val file = withContext(Dispatchers.IO) { Api.mediaFile(ctx, m.media!!) }
    return VoicePlayer.Next(
        m.id,
        file,
        if (m.mine) "You" else activeChat,
        m.kind == "video_note",
    )
}
