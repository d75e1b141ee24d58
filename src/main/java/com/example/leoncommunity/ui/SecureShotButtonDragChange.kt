/*
 * Adds each horizontal drag step to a shared total and, once it exceeds swipePx, closes the menu
 * and collapses the tab, then restarts the count.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal class SecureShotButtonDragChange(
    private val dx: Ref.FloatRef,
    private val swipePx: Float,
    private val ctx: Context,
    private val menu: MutableState<Boolean>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        amount: Float,
    ) {
        change.consume()
        dx.element += amount
        // With swipePx 100, steps of 60 then 50 reach 110 and trigger; leftward steps subtract.
        if (dx.element > swipePx) {
            menu.value = false
            SecureShot.setCollapsed(ctx, true)
            dx.element = 0f
        }
    }
}
