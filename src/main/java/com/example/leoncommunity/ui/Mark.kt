package com.example.leoncommunity.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** A mark drawn on the canvas: the tool used, its points, colour and stroke width. */
internal data class Mark(
    val tool: Tool,
    val points: List<Offset>,
    val color: Color,
    val width: Float,
)
