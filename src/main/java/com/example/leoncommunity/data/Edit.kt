package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Nachricht nachträglich ändern. */
suspend fun edit(ctx: Context, messageId: Long, body: String): Message =
    withContext(Dispatchers.IO) { Chat.edit(ctx, messageId, body) }
