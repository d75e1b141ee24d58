/*
 * Adds each drag delta to the shared pipX and pipY states, keeping x within 0..maxXPx and y within
 * 0..maxYPx.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.ranges.coerceIn

internal class PipDragHandler(
    private val maxXPx: Float,
    private val maxYPx: Float,
    private val pipX: MutableState<Float>,
    private val pipY: MutableState<Float>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // Example: 290 plus a delta of 20 with maxXPx 300 clamps to 300.
        pipX.value = (pipX.value + offset.x).coerceIn(0f, maxXPx)
        pipY.value = (pipY.value + offset.y).coerceIn(0f, maxYPx)
    }
}
