/*
 * Builds a handler that clears the armed flag and springs the offset back to the origin, launching
 * the animation in the receiver scope.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.SwipeSpringBack(armedState: MutableState<Boolean>, off: Animatable<Offset, AnimationVector2D>): () -> Unit = {
    armedState.value = false
    launch { off.animateTo(Offset.Zero, spring(dampingRatio = 0.55f)) }
}
