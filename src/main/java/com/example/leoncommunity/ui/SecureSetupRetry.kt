package com.example.leoncommunity.ui

import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun retryAttempt(ctx: android.content.Context, attempt: androidx.compose.runtime.MutableState<Int>) {
    try {
        // Any exception from setup is swallowed, so a failed retry never reaches the caller.
        withContext(Dispatchers.IO) { E2e.setup(ctx, false, false) }
    } catch (_: Exception) {}
    // The attempt is counted whether or not setup succeeded.
    attempt.value += 1
}
