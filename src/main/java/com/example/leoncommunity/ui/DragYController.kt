/*
 * Hooks vertical drag detection to three handlers that share state: drag start bumps the awake
 * counter, each drag step moves SecureShot.y scaled by h, and drag end saves y through
 * SecureShot.saveY.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragYController(
    private val awakeState: MutableIntState,
    private val ctx: Context,
    private val h: Float,
) {
    suspend fun execute(scope: PointerInputScope) {
        scope.detectVerticalDragGestures(
            onDragStart = AwakeOnMove(awakeState),
            onDragEnd = SaveYOnDragEnd(ctx),
            onVerticalDrag = DragYStep(h),
        )
    }
}
