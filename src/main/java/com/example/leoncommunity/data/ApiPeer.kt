/*
 * Returns the Presence that Chat.peer gives for userId and the active flag, run on Dispatchers.IO.
 */
package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun peer(ctx: Context, userId: Long, active: Boolean): Presence =
    withContext(Dispatchers.IO) { Chat.peer(ctx, userId, active) }
