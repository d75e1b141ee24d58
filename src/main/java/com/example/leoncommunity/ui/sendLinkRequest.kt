package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// runs off the main thread; failures are ignored
suspend fun sendLinkRequest(ctx: Context, device: E2e.MyDevice) {
    // Any exception, including coroutine cancellation, stops here and never reaches the launching
    // scope.
    try {
        withContext(Dispatchers.IO) { E2e.sendLink(ctx, device) }
    } catch (_: Exception) {}
}
