package com.example.leoncommunity.data

import android.content.Context
import com.example.leoncommunity.e2e.Chat
import com.example.leoncommunity.e2e.Le2e
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chat.sendMedia sends from the media store, so the picked content is first copied there under a
 * random name. Chat has no view-once media: [viewOnce] is not sent.
 */
suspend fun sendMedia(
    ctx: Context,
    userId: Long,
    kind: String,
    file: android.net.Uri,
    filename: String,
    mime: String,
    caption: String?,
    viewOnce: Boolean,
    replyTo: Long?
): Message {
    val dest = File(Chat.mediaDir(ctx), Le2e.randomId() + "." + Chat.safeExt(filename, mime, kind))
    withContext(Dispatchers.IO) {
        val input = ctx.contentResolver.openInputStream(file) ?: throw ApiException(422, "That file could not be read.")
        input.use { dest.outputStream().use { out -> it.copyTo(out) } }
    }
    return Chat.sendMedia(ctx, userId, kind, dest, null, emptyList(), { }, mime, filename, caption, null, null, replyTo, null)
}
