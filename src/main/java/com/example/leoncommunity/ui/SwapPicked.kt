/*
 * Turns a picked index into the swap flag: index 1 gives true, and any other index gives false.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class SwapPicked internal constructor(
    private val swap: MutableState<Boolean>,
) : Function1<Int, Unit> {
    override fun invoke(i: Int) {
        swap.value = i == 1
        return
    }
}
