package com.example.leoncommunity.ui

import androidx.compose.ui.layout.Placeable

/** Places the footer below the text, aligned to the right edge. */
private class TextWithFooterRight(
    private val text: Placeable,
    private val footer: Placeable,
    private val width: Int
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            text.placeRelative(0, 0, 0f)
            // Right edge sits on width: a 60 px footer in 300 gets x = 240.
            footer.placeRelative(
                width - footer.width,
                text.height,
                0f
            )
        }
    }
}
