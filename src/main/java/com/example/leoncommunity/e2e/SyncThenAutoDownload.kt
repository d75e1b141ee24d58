package com.example.leoncommunity.e2e

import android.content.Context
import android.util.Log

/** Run the post-drain hooks. A failure there is only logged, so auto-download still runs. */
internal suspend fun syncThenAutoDownload(ctx: Context, receipts: Map<Long, List<String>>) {
    try { Chat.afterDrain(ctx, receipts) } catch (e: Exception) { Log.w("LeonE2E", "after sync: $e") }
    // This is reached whether afterDrain returns or throws an Exception.
    Chat.autoDownload(ctx)
}
