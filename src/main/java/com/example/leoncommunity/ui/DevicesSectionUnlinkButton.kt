/*
 * Draws a small close-icon button labelled Unlink that stores its device in ask when tapped, which
 * requests an unlink confirmation; the button is 34 dp and tinted with textMuted.
 */
package com.example.leoncommunity.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.example.leoncommunity.e2e.E2e
import com.example.leoncommunity.ui.theme.textMuted

internal class DevicesSectionUnlinkButton(private val device: E2e.MyDevice, private val ask: MutableState<E2e.MyDevice?>) {
    // The current device cannot unlink itself, so it gets no button.
    @Composable operator fun invoke() { if (!device.me) RoundIconButton(Icons.Filled.Close, "Unlink", DevicesSectionUnlinkAction(device, ask), textMuted, size = 34.dp) }
}
