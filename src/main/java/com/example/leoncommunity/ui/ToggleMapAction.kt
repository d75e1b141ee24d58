/*
 * Flips the shared showMap flag each time it is invoked, so repeated calls alternate between true
 * and false.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class ToggleMapAction internal constructor(
    private val showMap: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMap.value = !showMap.value
        return
    }
}
