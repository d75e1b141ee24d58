/*
 * Click handler that, when noCam is false, saves shape in lastShape for the camera clicks and
 * sends "none" to onShape; otherwise it does nothing.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

private class ShapeClick(
    private val noCam: Boolean,
    private val shape: String,
    private val onShape: (String) -> Unit,
    private val lastShape: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (!noCam) {
            lastShape.value = shape
            onShape("none")
        }
    }
}
