/*
 * Passes the mute choice for the chat with userId to Chat.muteChat, running it on Dispatchers.IO.
 */
package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun muteChat(ctx: Context, userId: Long, muted: Boolean): Unit =
    withContext(Dispatchers.IO) { Chat.muteChat(ctx, userId, muted) }
