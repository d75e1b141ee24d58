/*
 * Ends camera use on dispose: it stops any held recording, clears that state, then unbinds the
 * provider if one is set.
 */
package com.example.leoncommunity.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/** Stops an in-flight recording and unbinds the camera when the preview leaves composition. */
class CameraLayerDisposeEffect(
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val recordingDelegate: MutableState<Recording?>,
) : DisposableEffectResult {
    override fun dispose() {
        recordingDelegate.value?.stop()
        recordingDelegate.value = null
        // An exception from unbindAll is swallowed so disposal still completes; the recording
        // state is already null by then.
        try {
            provider.element?.unbindAll()
        } catch (_: Exception) {
        }
    }
}
