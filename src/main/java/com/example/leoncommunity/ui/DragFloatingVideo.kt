/*
 * Lets the user drag an animated position around with a pointer, then springs it to the nearer
 * horizontal side on release. Every drag step and the release animation read and write the same
 * Animatable, launched on the given scope.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun PointerInputScope.dragFloatingVideo(
    scope: CoroutineScope,
    pos: Animatable<Offset, AnimationVector2D>,
    wPx: Float,
    maxX: Float,
    margin: Float,
    maxY: Float
) {
    detectDragGestures(
        onDragEnd = {
            // Settle at the nearer horizontal edge
            val center = pos.value.x + wPx / 2f
            val anchorX = if (center < (maxX + wPx) / 2f) margin else maxX
            scope.launch {
                // The split is (maxX + wPx) / 2: with wPx 100 and maxX 900 it is 500, so x 300
                // (center 350) goes to margin and x 600 to maxX; y stays.
                pos.animateTo(
                    Offset(anchorX, pos.value.y),
                    spring(dampingRatio = 0.7f)
                )
            }
        },
        onDrag = { change, drag ->
            change.consume()
            scope.launch {
                // Deltas add to the current value, and clamping keeps it within margin..maxX and
                // margin..maxY.
                pos.snapTo(
                    Offset(
                        (pos.value.x + drag.x).coerceIn(margin, maxX),
                        (pos.value.y + drag.y).coerceIn(margin, maxY)
                    )
                )
            }
        }
    )
}
