/*
 * Cancel handler that animates the swipe offset back to zero with the default animation spec and
 * fires no action.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Возвращает строку в исходное положение без действия. */
internal class MessageRowSettle(
    private val scope: CoroutineScope,
    private val swipe: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        // The animation runs in scope, so invoke returns at once.
        scope.launch { swipe.animateTo(0f) }
    }
}
