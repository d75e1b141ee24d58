/*
 * Hands messageId and pinned to Chat.pinMessage on Dispatchers.IO and returns the Message it gives
 * back.
 */
package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pinMessage(ctx: Context, messageId: Long, pinned: Boolean): Message =
    withContext(Dispatchers.IO) { Chat.pinMessage(ctx, messageId, pinned) }
