/*
 * Fetches a page of the conversation with userId by passing every argument straight to
 * Chat.thread.
 */
package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

internal suspend fun threadBody(
    ctx: Context,
    userId: Long,
    since: Long,
    active: Boolean,
    network: Boolean,
): ThreadPage = Chat.thread(ctx, userId, since, active, network)
