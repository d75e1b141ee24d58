/*
 * Flips the shared controlsShown flag on every call and ignores the tap offset it receives.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class ControlsShownToggle(
    private val controlsShown: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        controlsShown.value = !controlsShown.value
    }
}
