package com.example.leoncommunity.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

/** Moves the content up by 40px per unit of `up`. */
private class ComposerOffsetUp(
    private val up: Float,
) : (Density) -> IntOffset {
    /**
     * density is unused, so the shift is raw pixels. For example, up = 0.5 gives y = -20.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(0, ((-4f * 10f) * up).roundToInt())
}
