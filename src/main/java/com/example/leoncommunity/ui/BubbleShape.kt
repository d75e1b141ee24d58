package com.example.leoncommunity.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Message bubble shape: rounded corners, except on the sender side, where the
 * bottom corner is always sharp and the top corner is tightened when the bubble
 * is grouped with the one above. Self messages mirror that onto the end side.
 */
class BubbleShape(
    private val mine: Boolean,
    private val tail: Boolean,
    private val groupedAbove: Boolean,
    private val groupedBelow: Boolean
) : Shape {
    override fun createOutline(
        size: Size, layoutDirection: LayoutDirection, density: Density
    ): Outline {
        // r is the normal corner radius; s is the small radius used for the sender-side bottom
        // corner and for grouped top corners.
        val r = 18.dp
        val s = 6.dp
        val top = if (groupedAbove) s else r
        return (if (mine) {
            // End side: top follows grouping above, bottom is always sharp
            RoundedCornerShape(topStart = r, topEnd = top, bottomEnd = s, bottomStart = r)
        } else {
            // Other people's messages put the grouping-dependent corner and the small bottom
            // corner on the start side.
            RoundedCornerShape(topStart = top, topEnd = r, bottomEnd = r, bottomStart = s)
        }).createOutline(size, layoutDirection, density)
    }
}
