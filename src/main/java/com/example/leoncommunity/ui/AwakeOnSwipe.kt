/*
 * Tracks one horizontal drag at a time. It adds each delta to dx, starting from zero, and keeps
 * the drag events so nothing else handles them. A leftward total past swipePx sets SecureShot to
 * not collapsed and increments awakeState.
 */
package com.example.leoncommunity.ui

import android.content.Context

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.secureShotSwipe(swipePx: Float, ctx: Context, awakeState: MutableIntState) {
    var dx = 0f
    detectHorizontalDragGestures(
        onDragStart = { dx = 0f },
        onHorizontalDrag = { change, delta ->
            change.consume()
            dx += delta
            // A leftward swipe beyond the threshold expands the button again
            if (dx < -swipePx) {
                SecureShot.setCollapsed(ctx, false)
                awakeState.intValue = awakeState.intValue + 1
                // Resetting dx means a continued drag needs another full swipePx to fire again;
                // with swipePx 100, deltas of -60 and -50 reach -110 and fire once.
                dx = 0f
            }
        }
    )
}
