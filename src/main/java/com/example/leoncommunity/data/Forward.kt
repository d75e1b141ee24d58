package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Nachricht an mehrere Empfänger weiterleiten. */
suspend fun forward(ctx: Context, messageId: Long, to: List<Long>): List<Message> =
    withContext(Dispatchers.IO) { Chat.forward(ctx, messageId, to) }
