package com.example.leoncommunity.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/** Places the content `top` pixels down, with no horizontal shift. */
internal class SecureShotButtonOffsetFn(private val top: Float) : (Density) -> IntOffset {
    /**
     * Truncates toward zero, for example 120.7 becomes 120. Density is ignored.
     */
    override fun invoke(density: Density) = IntOffset(0, top.toInt())
}
