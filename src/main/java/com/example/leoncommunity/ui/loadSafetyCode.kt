package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e

// null when the code can't be computed
suspend fun loadSafetyCode(ctx: Context, peer: Long): String? = try {
    E2e.safetyCode(ctx, peer)
} catch (_: Exception) {
    // Every exception, not only an uncomputable code, turns into null here.
    null
}
