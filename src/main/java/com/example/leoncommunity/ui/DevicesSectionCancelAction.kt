/*
 * Dismisses the device unlink confirmation by setting the shared ask state back to null.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.e2e.E2e

internal class DevicesSectionCancelAction(private val ask: MutableState<E2e.MyDevice?>) : () -> Unit {
    override operator fun invoke() { ask.value = null }
}
