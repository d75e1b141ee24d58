package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Largest scale a pinch can reach. */
private const val MAX_PHOTO_SCALE = 6f

/** One gesture stream for a photo page. The mode is decided once per gesture: two fingers or an
 *  already-zoomed photo pinch-zoom and pan it, otherwise a single finger past the touch slop
 *  either pulls the photo vertically to dismiss or, when mostly horizontal, is left unconsumed. */
internal suspend fun AwaitPointerEventScope.photoPageGesture(
    scope: CoroutineScope,
    scale: MutableState<Float>,
    dragY: Animatable<Float, AnimationVector1D>,
    offset: MutableState<Offset>,
    dismissAt: Float,
    screenH: Float,
    onClose: () -> Unit,
) {
    // Starts even if another handler already consumed the down, so this detector still sees every
    // gesture.
    awaitFirstDown(requireUnconsumed = false)
    val slop = viewConfiguration.touchSlop
    var accum = Offset.Zero
    var mode = 0 // 0 deciding, 1 pull-to-dismiss, 2 two-finger pinch/zoom-pan, 3 horizontal, left to the pager
    while (true) {
        val event = awaitPointerEvent()
        val fingers = event.changes.count { it.pressed }
        if (mode == 0) {
            // Two fingers, or any touch on an already-zoomed photo, zoom/pan from the first frame.
            if (fingers >= 2 || scale.value > 1f) {
                mode = 2
            } else {
                // Pan sums across frames until past the slop; with slop 8, (3,-7) measures 7.6,
                // still undecided.
                accum += event.calculatePan()
                if (accum.getDistance() <= slop) {
                    // undecided; keep accumulating
                } else if (abs(accum.y) > abs(accum.x)) {
                    mode = 1 // dominantly vertical: pull to dismiss
                } else {
                    // Ties land here, e.g. (6,6); nothing is consumed, so the pager still receives
                    // the drag.
                    mode = 3 // dominantly horizontal: not consumed here
                }
            }
        }
        when (mode) {
            1 -> {
                // Only this frame's pan is applied; the distance covered while deciding is not.
                scope.launch { photoDragStep(dragY, event.calculatePan().y) }
                event.changes.forEach { it.consume() }
            }
            2 -> {
                // e.g. 5 × 1.5 = 7.5 is clamped to 6; pinching below fit clamps to 1.
                scale.value = (scale.value * event.calculateZoom()).coerceIn(1f, MAX_PHOTO_SCALE)
                offset.value = if (scale.value == 1f) Offset.Zero
                    else (offset.value + event.calculatePan())
                // A finger that has not moved is left to the tap detector, so a double tap still zooms out.
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        }
        if (!event.changes.any { it.pressed }) break
    }
    // Only a pull gets settled, once the last finger lifts.
    if (mode == 1) scope.launch { dismissDrag(dragY, dismissAt, screenH, onClose) }
}
