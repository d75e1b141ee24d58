/*
 * Drag-start callback that adds one to the shared awake counter on each call, ignoring the offset.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

internal class AwakeOnMove(
    private val awakeState: MutableIntState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        awakeState.intValue = awakeState.intValue + 1
    }
}
