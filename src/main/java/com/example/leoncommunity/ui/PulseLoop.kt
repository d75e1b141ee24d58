/*
 * Fades pulseAnim to 0.45 and back to 1 three times, taking 800 ms per step and about 4.8 s in
 * all. It then jumps straight to 0.8 without animating.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun secureShotPulse(pulseAnim: Animatable<Float, AnimationVector1D>) {
    repeat(3) {
        pulseAnim.animateTo(0.45f, tween(800))
        pulseAnim.animateTo(1f, tween(800))
    }
    pulseAnim.snapTo(0.8f)
}
