/*
 * Loads Chat.sharedLinks for userId on the IO dispatcher and returns that list as is.
 */
package com.example.leoncommunity.data

import android.content.Context
import com.example.leoncommunity.e2e.Chat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sharedLinks(ctx: Context, userId: Long): List<SharedLink> =
    withContext(Dispatchers.IO) { Chat.sharedLinks(ctx, userId) }
