/*
 * Removes one device by passing its id to E2e.removeDevice, and ignores the scope argument;
 * DevicesSectionReloadOnRemove runs it on the IO dispatcher.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope

internal class DevicesSectionRemoveDevice(private val ctx: Context, private val device: E2e.MyDevice) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { E2e.removeDevice(ctx, device.id) }
}
