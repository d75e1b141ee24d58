package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import kotlin.math.abs

// Drag released: dismiss (slide off-screen, then close) past the threshold, else snap back.
internal suspend fun settleDrag(
    dragY: Animatable<Float, *>,
    dismissAt: Float,
    screenH: Float,
    onClose: () -> Unit,
) {
    // An offset exactly at the threshold snaps back.
    if (abs(dragY.value) > dismissAt) {
        // Slides off in the drag's direction; onClose runs only after the slide finishes.
        dragY.animateTo(if (dragY.value > 0) screenH else -screenH, tween(180))
        onClose()
    } else {
        dragY.animateTo(0f, tween(220))
    }
}
