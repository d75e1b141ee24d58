/*
 * Removes a device on the IO dispatcher, then increments a reload counter so anything that reads
 * it can fetch the device list again.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DevicesSectionReloadOnRemove(private val ctx: Context, private val device: E2e.MyDevice, private val reload: MutableState<Int>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Any exception from the removal is caught and discarded here, so only the counter bump
        // below follows.
        try { withContext(Dispatchers.IO, DevicesSectionRemoveDevice(ctx, device)) } catch (_: Exception) {}
        // Refresh the device list even if the removal failed.
        reload.value = reload.value + 1
    }
}
