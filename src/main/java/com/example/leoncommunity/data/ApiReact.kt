/*
 * Sends the emoji for messageId to Chat.react on Dispatchers.IO and returns the Message it yields.
 */
package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun react(ctx: Context, messageId: Long, emoji: String): Message =
    withContext(Dispatchers.IO) { Chat.react(ctx, messageId, emoji) }
