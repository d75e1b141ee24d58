/*
 * Turns the float pipX and pipY states into a rounded IntOffset and ignores the density receiver.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class PipOffset(
    private val pipX: MutableState<Float>,
    private val pipY: MutableState<Float>
) : Density.() -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // Example: 12.5 rounds to 13.
        return IntOffset(pipX.value.roundToInt(), pipY.value.roundToInt())
    }
}
