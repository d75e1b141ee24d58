/*
 * Sends a position through Chat.sendLocation on the IO dispatcher; accuracy and replyTo are
 * nullable and passed on as given.
 */
package com.example.leoncommunity.data

import android.content.Context
import com.example.leoncommunity.e2e.Chat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendLocation(
    ctx: Context,
    userId: Long,
    lat: Double,
    lng: Double,
    accuracy: Float?,
    replyTo: Long?
): Message = withContext(Dispatchers.IO) { Chat.sendLocation(ctx, userId, lat, lng, accuracy, replyTo) }
