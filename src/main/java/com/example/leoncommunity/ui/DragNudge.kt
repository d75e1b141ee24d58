package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable

// One drag-gesture nudge: moves the page vertically by dy.
internal suspend fun nudgeDrag(dragY: Animatable<Float, *>, dy: Float) {
    // Snaps without animating, so the page follows the finger; deltas accumulate.
    dragY.snapTo(dragY.value + dy)
}
