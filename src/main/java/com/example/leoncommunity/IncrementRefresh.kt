/*
 * A no-argument callback that raises the shared refresh counter by one each call.
 */
package com.example.leoncommunity

import androidx.compose.runtime.MutableState

internal class IncrementRefresh(
    private val refresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        refresh.value = refresh.value + 1
    }
}
