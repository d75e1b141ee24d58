/*
 * Pointer-input block that hands each drag delta in its scope to a PipDragHandler, which moves
 * pipX and pipY within maxXPx and maxYPx.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private class PipDragDetector(
    private val maxXPx: Float,
    private val maxYPx: Float,
    private val pipX: MutableState<Float>,
    private val pipY: MutableState<Float>
) : suspend PointerInputScope.() -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // One handler instance serves the whole gesture loop.
        scope.detectDragGestures(
            onDrag = PipDragHandler(maxXPx, maxYPx, pipX, pipY)
        )
    }
}
