/*
 * Fetches a ThreadPage from Chat.older for userId, passing the before value through unchanged, on
 * Dispatchers.IO.
 */
package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun older(ctx: Context, userId: Long, before: Long): ThreadPage =
    withContext(Dispatchers.IO) { Chat.older(ctx, userId, before) }
