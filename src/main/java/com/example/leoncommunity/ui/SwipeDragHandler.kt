/*
 * Builds a drag callback that moves a swipe offset, keeps it inside a circle of radius reachPx,
 * and flips a shared armed flag whenever the offset crosses the firePx distance.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Clamping scales the vector rather than cutting one axis: with reachPx 100, a drag to (120, 160)
 * has distance 200 and becomes (60, 80), keeping its direction.
 */
private fun CoroutineScope.SwipeDragHandler(
    off: Animatable<Offset, AnimationVector2D>,
    reachPx: Float,
    scope: CoroutineScope,
    firePx: Float,
    haptic: HapticFeedback,
    armedState: MutableState<Boolean>
): (PointerInputChange, Offset) -> Unit = { change, drag ->
    change.consume()
    var next = off.value + drag
    val r = next.getDistance()
    // Keep the drag within the reach radius.
    if (r > reachPx) next = next * (reachPx / r)
    scope.launch { off.snapTo(next) }
    val nowArmed = next.getDistance() >= firePx
    if (nowArmed != armedState.value) {
        // Writing only on a change means the haptic fires once per outward crossing, not on every
        // drag event past firePx.
        armedState.value = nowArmed
        if (nowArmed) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}
