/*
 * Runs E2e.setup with false, and linkWithRetry calls it on the IO dispatcher.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e

suspend fun setupRetry(ctx: Context) {
    E2e.setup(ctx, false)
}
