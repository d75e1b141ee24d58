package com.example.leoncommunity.ui

import androidx.compose.ui.layout.Placeable

/** Places the footer right after the text, both aligned to the bottom. */
private class TextWithFooterLeft(
    private val text: Placeable,
    private val height: Int,
    private val footer: Placeable,
    private val gap: Int
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            // y = height minus the child's height, which bottom-aligns each child.
            text.placeRelative(0, height - text.height, 0f)
            // x = text width + gap, e.g. 200 + 8 = 208.
            footer.placeRelative(
                text.width + gap,
                height - footer.height,
                0f
            )
        }
    }
}
