/*
 * Sets the shared camera flag to true each time it is invoked, with no arguments.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class OpenCameraAction internal constructor(
    private val camera: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        camera.value = true
        return
    }
}
