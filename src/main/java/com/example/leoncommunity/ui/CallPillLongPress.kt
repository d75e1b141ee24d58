/*
 * Adapts a no-argument long-press handler to a gesture callback that receives an offset.
 */
package com.example.leoncommunity.ui

import androidx.compose.ui.geometry.Offset

/** CallPill long-press. */
internal class CallPillLongPress(
    private val onLong: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The press position is ignored.
        onLong()
    }
}
