/*
 * Passes the pin or unpin choice for the chat with userId to Chat.pinChat on Dispatchers.IO.
 */
package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pinChat(ctx: Context, userId: Long, pinned: Boolean): Unit =
    withContext(Dispatchers.IO) { Chat.pinChat(ctx, userId, pinned) }
