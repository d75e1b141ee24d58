/*
 * Unbinds the preview and capture use cases from the camera provider when the effect that returned
 * this object is disposed.
 */
package com.example.leoncommunity.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class LabCameraDisposeEffect(
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val preview: Preview,
    private val capture: ImageCapture,
) : DisposableEffectResult // camera-aware dispose
{
    override fun dispose() {
        try {
            // If the provider ref was never filled, nothing is unbound; any exception thrown while
            // unbinding is caught and ignored.
            provider.element?.unbind(preview, capture)
        } catch (_: Exception) {
        }
    }
}
