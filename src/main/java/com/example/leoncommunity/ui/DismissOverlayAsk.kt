/*
 * Click handler that closes the overlay prompt by setting askOverlay to false.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

private class DismissOverlayAsk(private val askOverlay: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        askOverlay.value = false
    }
}
