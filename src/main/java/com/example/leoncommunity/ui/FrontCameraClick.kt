/*
 * Click handler that selects the front camera and, when noCam is set, passes the last saved shape
 * to onShape.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

private class FrontCameraClick(private val onFront: (Boolean) -> Unit, private val noCam: Boolean, private val onShape: (String) -> Unit, private val lastShape: MutableState<String>) : () -> Unit {
    override fun invoke() {
        onFront(true)
        if (noCam) onShape(lastShape.value)
    }
}
