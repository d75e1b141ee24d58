/*
 * Runs Chat.send on the IO dispatcher with the text body and the optional reply target and quote,
 * returning the resulting Message.
 */
package com.example.leoncommunity.data

import android.content.Context
import com.example.leoncommunity.e2e.Chat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun send(
    ctx: Context,
    userId: Long,
    body: String,
    replyTo: Long?,
    quote: String?
): Message = withContext(Dispatchers.IO) { Chat.send(ctx, userId, body, replyTo, quote) }
