/*
 * Click handler that selects the back camera and, when noCam is set, passes the shape that
 * ShapeClick saved in lastShape back to onShape.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

private class BackCameraClick(private val onFront: (Boolean) -> Unit, private val noCam: Boolean, private val onShape: (String) -> Unit, private val lastShape: MutableState<String>) : () -> Unit {
    override fun invoke() {
        onFront(false)
        if (noCam) onShape(lastShape.value)
    }
}
