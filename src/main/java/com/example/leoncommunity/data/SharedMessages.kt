/*
 * Loads Chat.sharedMessages for userId with the given type string, running the call on the IO
 * dispatcher.
 */
package com.example.leoncommunity.data

import android.content.Context
import com.example.leoncommunity.e2e.Chat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sharedMessages(ctx: Context, userId: Long, type: String): List<Message> =
    withContext(Dispatchers.IO) { Chat.sharedMessages(ctx, userId, type) }
