/*
 * Applies each pinch step by multiplying the current zoom ratio, ignoring pan and rotation.
 */
package com.example.leoncommunity.ui

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Lambda

/** Pinch gesture: scales the camera zoom ratio, kept within the camera's supported range. */
internal class ZoomPinchHandler(
    private val cameraDelegate: MutableState<Camera?>,
) : Lambda<Unit>(4), Function4<Offset, Offset, Float, Float, Unit> {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) {
        val camera = cameraDelegate.value ?: return
        // Without a camera or a published zoom state, the gesture is dropped.
        val zoomState = camera.cameraInfo.zoomState.value ?: return
        // Example: ratio 2.0 with zoom 1.5 gives 3.0, clamped down to the maximum if that is
        // lower.
        val next = (zoomState.zoomRatio * zoom).coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio)
        camera.cameraControl.setZoomRatio(next)
    }
}
