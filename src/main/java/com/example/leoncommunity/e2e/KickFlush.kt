package com.example.leoncommunity.e2e

import android.content.Context
import android.util.Log

/** Flushes the outbox, logging any failure instead of passing it on. */
internal suspend fun kickFlush(ctx: Context) {
    try {
        // A failed flush is only logged as a warning, and the caller continues.
        Chat.flushOutbox(ctx)
    } catch (e: Exception) {
        Log.w("LeonE2E", "send: $e")
    }
}
