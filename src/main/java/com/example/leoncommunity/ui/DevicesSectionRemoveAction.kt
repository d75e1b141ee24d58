/*
 * Handles confirming a device removal: it closes the confirmation by clearing ask, then launches
 * the remove-and-reload job in the given scope.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.e2e.E2e
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DevicesSectionRemoveAction(private val scope: CoroutineScope, private val ask: MutableState<E2e.MyDevice?>, private val ctx: Context, private val device: E2e.MyDevice, private val reload: MutableState<Int>) : () -> Unit {
    override operator fun invoke() {
        // Clearing ask first closes the prompt before the removal has finished.
        ask.value = null
        scope.launch(block = DevicesSectionReloadOnRemove(ctx, device, reload))
    }
}
