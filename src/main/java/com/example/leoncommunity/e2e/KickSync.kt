package com.example.leoncommunity.e2e

import android.content.Context
import android.util.Log

/** Runs a sync, logging any failure instead of passing it on. */
internal suspend fun kickSync(ctx: Context) {
    try {
        // Failures are logged with a "sync:" prefix and are never rethrown.
        Chat.sync(ctx, true)
    } catch (e: Exception) {
        Log.w("LeonE2E", "sync: $e")
    }
}
