/*
 * Suspending callback, given a CoroutineScope, that runs E2e.maintain with the stored context.
 */
package com.example.leoncommunity

import android.content.Context
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope

internal class MaintainSuspend(
    private val ctx: Context,
) {
    suspend operator fun invoke(it: CoroutineScope) {
        E2e.maintain(ctx)
    }
}
