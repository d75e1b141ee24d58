/*
 * Opens the unlink confirmation for one device by storing that device in the shared ask state.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.e2e.E2e

internal class DevicesSectionUnlinkAction(private val device: E2e.MyDevice, private val ask: MutableState<E2e.MyDevice?>) : () -> Unit {
    override operator fun invoke() { ask.value = device }
}
