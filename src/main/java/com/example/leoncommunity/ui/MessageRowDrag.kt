/*
 * Drag handler that shifts a row's horizontal swipe offset by each pointer delta, kept between
 * -maxSwipe and zero so the row moves only left.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Сдвигает строку по pointer-событию в пределах от -maxSwipe до 0. */
internal class MessageRowDrag(
    private val scope: CoroutineScope,
    private val swipe: Animatable<Float, AnimationVector1D>,
    val maxSwipe: Float,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(ch: PointerInputChange, dx: Float) {
        // Marks the change as consumed so other pointer handlers treat it as handled.
        ch.consume()
        // Snaps without animation: with maxSwipe 200, value -180 and dx -50, the sum -230 is
        // clamped to -200.
        scope.launch { swipe.snapTo((swipe.value + dx).coerceIn(-maxSwipe, 0f)) }
    }
}
