/*
 * Suspending callback, given a CoroutineScope, that returns the E2e.Status from E2e.status for the
 * stored context.
 */
package com.example.leoncommunity

import android.content.Context
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope

internal class StatusFetch(
    private val ctx: Context,
) {
    suspend operator fun invoke(it: CoroutineScope): E2e.Status {
        return E2e.status(ctx)
    }
}
