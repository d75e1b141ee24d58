/*
 * Maps any Density to an offset with x 0 and y set to top truncated toward zero; for example, 12.7
 * gives 12.
 */
package com.example.leoncommunity.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

private class TopOffset(private val top: Float) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = IntOffset(0, top.toInt())
}
