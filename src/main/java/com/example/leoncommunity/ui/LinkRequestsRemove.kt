/*
 * Removes a device by passing its id to E2e.removeDevice; it takes the coroutine scope only to
 * match the suspend lambda type.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope

internal class LinkRequestsRemove(private val ctx: Context, private val device: E2e.MyDevice) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { E2e.removeDevice(ctx, device.id) }
}
