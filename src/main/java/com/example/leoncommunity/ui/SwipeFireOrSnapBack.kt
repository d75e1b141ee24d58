/*
 * Builds the release handler for a swipe: if the offset reached firePx, it marks the swipe fired,
 * plays the burst animation and then calls onFire; otherwise it disarms and springs the offset
 * home.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.SwipeFireOrSnapBack(off: Animatable<Offset, AnimationVector2D>, firePx: Float, scope: CoroutineScope, firedState: MutableState<Boolean>, burst: Animatable<Float, AnimationVector1D>, onFire: () -> Unit, armedState: MutableState<Boolean>): () -> Unit = {
    if (off.value.getDistance() >= firePx) {
        // Set at release, before the 200 ms burst starts.
        firedState.value = true
        scope.launch {
            burst.animateTo(1f, tween(200, easing = FastOutSlowInEasing))
            // Called only after the burst reaches 1, so onFire follows the animation.
            onFire()
        }
    } else {
        armedState.value = false
        // A damping ratio below 1 lets the offset overshoot the origin slightly before settling.
        scope.launch { off.animateTo(Offset.Zero, spring(dampingRatio = 0.55f, stiffness = 400f)) }
    }
}
