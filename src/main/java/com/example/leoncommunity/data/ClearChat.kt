/*
 * Runs Chat.clearChat for one user on the IO dispatcher, so callers can invoke it from any
 * coroutine context.
 */
package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ganzen Chat mit einem Nutzer leeren. */
suspend fun clearChat(ctx: Context, userId: Long) {
    withContext(Dispatchers.IO) { Chat.clearChat(ctx, userId) }
}
