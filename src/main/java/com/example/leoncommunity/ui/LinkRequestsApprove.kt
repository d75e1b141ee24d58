/*
 * Approves a link request by passing the device id to E2e.approve; LinkRequestsApproveAndLink runs
 * it on the IO dispatcher.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope

internal class LinkRequestsApprove(private val ctx: Context, private val device: E2e.MyDevice) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { E2e.approve(ctx, device.id) }
}
