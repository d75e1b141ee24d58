/*
 * Runs Chat.searchMessages for query q on the IO dispatcher, passing the nullable with id through
 * and returning its hits unchanged.
 */
package com.example.leoncommunity.data

import android.content.Context
import com.example.leoncommunity.e2e.Chat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun searchMessages(
    ctx: Context,
    q: String,
    with: Long?
): List<MessageHit> = withContext(Dispatchers.IO) { Chat.searchMessages(ctx, q, with) }
