/*
 * Runs horizontal drag detection in a pointer input scope, handing one shared float to both
 * handlers: the drag-start handler zeroes it and the drag handler adds each step to it.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

internal class SecureShotButtonDragDetector(
    private val swipePx: Float,
    private val ctx: Context,
    private val menu: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    /** Dragging right further than swipePx closes the menu and collapses the tab. */
    override suspend fun invoke(scope: PointerInputScope) {
        // A new FloatRef is made on each invocation, so only these two handlers share it.
        val dx = Ref.FloatRef()
        scope.detectHorizontalDragGestures(
            onDragStart = SecureShotButtonResetDx(dx),
            onHorizontalDrag = SecureShotButtonDragChange(dx, swipePx, ctx, menu),
        )
    }
}
