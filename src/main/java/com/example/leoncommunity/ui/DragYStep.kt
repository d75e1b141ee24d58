package com.example.leoncommunity.ui

import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragYStep(
    private val h: Float,
) : (PointerInputChange, Float) -> Unit {
    // Applies the drag in pixels to the height-relative position and clamps it.
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Marks the event as handled so other pointer handlers skip it.
        change.consume()
        // With h=1000, y=0.5 and drag 100: (500+100)/1000 gives 0.6. h must not be zero.
        SecureShot.y = ((SecureShot.y * h + dragAmount) / h).coerceIn(0.05f, 0.86f)
    }
}
