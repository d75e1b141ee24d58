/*
 * Drag-end handler that fires the swipe action past a threshold and then always springs the row
 * back to zero.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Завершает свайп: при достаточном сдвиге вызывает действие свайпа, затем возвращает строку в исходное положение. */
internal class MessageRowRelease(
    private val swipe: Animatable<Float, AnimationVector1D>,
    private val maxSwipe: Float,
    private val scope: CoroutineScope,
    private val swipedDelegate: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The threshold is three quarters of maxSwipe: with maxSwipe 200, an offset of -150 or
        // lower fires the action.
        if (swipe.value <= -maxSwipe * 0.75f) {
            swipedDelegate.value.invoke()
        }
        // The action runs before this launch, and a damping ratio below one lets the row overshoot
        // slightly on return.
        scope.launch { swipe.animateTo(0f, spring(dampingRatio = 0.5f)) }
    }
}
