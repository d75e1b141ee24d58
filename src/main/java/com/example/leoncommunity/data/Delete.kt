/*
 * Deletes one message by passing the id and the everyone flag unchanged to Chat.delete, run on the
 * IO dispatcher.
 */
package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Nachricht löschen (everyone=true: für alle). */
suspend fun delete(ctx: Context, messageId: Long, everyone: Boolean) {
    withContext(Dispatchers.IO) { Chat.delete(ctx, messageId, everyone) }
}
