/*
 * Closes the message menu and records the close time in uptime milliseconds, so TapMessage can
 * ignore a tap that comes within 400 ms.
 */
package com.example.leoncommunity.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState

internal class CloseMenu(
    private val menuFor: MutableState<Long?>,
    private val menuClosedAt: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        menuClosedAt.value = SystemClock.uptimeMillis()
    }
}
