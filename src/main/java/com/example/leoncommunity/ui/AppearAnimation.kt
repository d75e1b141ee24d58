/*
 * Springs an appear progress value up to 1.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun appearAnimation(appear: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 0.7, below 1, lets the value overshoot slightly before settling.
    appear.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 400f))
}
