/*
 * Click handler that reports the opposite of the current device flag.
 */
package com.example.leoncommunity.ui

private class DeviceToggle(private val onDevice: (Boolean) -> Unit, private val device: Boolean) : () -> Unit {
    override fun invoke() {
        onDevice(!device)
    }
}
