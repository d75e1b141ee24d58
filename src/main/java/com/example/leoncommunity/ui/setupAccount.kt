/*
 * Runs E2e.setup with true, while setupRetry passes false to the same call.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e

suspend fun setupAccount(ctx: Context) {
    E2e.setup(ctx, true)
}
