package com.example.leoncommunity.data

import android.content.Context
import com.example.leoncommunity.e2e.Chat

/**
 * Unlike the other senders, this does not switch dispatcher; an empty trailing lambda is passed to
 * Chat.sendMedia.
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
): Message = Chat.sendMedia(ctx, userId, kind, file, filename, mime, caption, viewOnce, replyTo) { }
