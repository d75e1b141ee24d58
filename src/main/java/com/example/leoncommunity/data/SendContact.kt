/*
 * Sends a contact's name and phone through Chat.sendContact on the IO dispatcher; leonUserId may
 * be null, and the Message is returned.
 */
package com.example.leoncommunity.data

import android.content.Context
import com.example.leoncommunity.e2e.Chat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendContact(
    ctx: Context,
    userId: Long,
    leonUserId: Long?,
    name: String,
    phone: String
): Message = withContext(Dispatchers.IO) { Chat.sendContact(ctx, userId, leonUserId, name, phone) }
