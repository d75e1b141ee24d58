/*
 * Loads the device list from E2e.myDevices for the devices section, and leaves the coroutine scope
 * it receives unused.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope

internal class DevicesSectionLoader(private val ctx: Context) : suspend (CoroutineScope) -> List<E2e.MyDevice> {
    override suspend operator fun invoke(scope: CoroutineScope): List<E2e.MyDevice> = E2e.myDevices(ctx)
}
