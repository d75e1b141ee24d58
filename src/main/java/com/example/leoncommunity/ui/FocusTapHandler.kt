/*
 * Turns a tap on the preview into a focus and metering request at that spot, then stores the tap
 * offset in shared state.
 */
package com.example.leoncommunity.ui

import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Lambda

/** Tapping the viewfinder moves focus/metering to that point and records where it was tapped. */
internal class FocusTapHandler(
    private val previewView: PreviewView,
    private val cameraDelegate: MutableState<Camera?>,
    private val focusAtDelegate: MutableState<Offset?>,
) : Lambda<Unit>(1), Function1<Offset, Unit> {
    override fun invoke(point: Offset) {
        // With no camera bound yet, the tap is ignored and the stored offset is left unchanged.
        val camera = cameraDelegate.value ?: return
        // The preview's factory maps the view coordinates to a metering point the camera can use.
        val meteringPoint = previewView.meteringPointFactory.createPoint(point.x, point.y)
        camera.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(meteringPoint).build())
        focusAtDelegate.value = point
    }
}
