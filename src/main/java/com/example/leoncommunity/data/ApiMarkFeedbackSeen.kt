package com.example.leoncommunity.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Marks a feedback entry as seen; failures are ignored. */
suspend fun markFeedbackSeen(id: Long, ctx: Context): Unit = withContext(Dispatchers.IO) {
    // Every Exception from the post is caught, and the response is discarded.
    try { Api.post("${Api.BASE}/feedback/$id/seen", "{}", Api.token(ctx)) } catch (_: Exception) {}
}
