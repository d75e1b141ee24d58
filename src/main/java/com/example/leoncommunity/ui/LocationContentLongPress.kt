/*
 * Adapts a callback to a long-press handler, discarding the press position.
 */
package com.example.leoncommunity.ui

import androidx.compose.ui.geometry.Offset

internal class LocationContentLongPress(
    private val onLong: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(position: Offset) = onLong()
}
