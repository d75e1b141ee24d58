package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.hypot

internal fun commitHandler(
    strokeWidth: Float,
    marks: SnapshotStateList<Mark>,
    tool: MutableState<Tool>,
    color: MutableState<Color>,
    live: MutableState<List<Offset>>
): () -> Unit = commit@{
    val pts = live.value
    // The live stroke is cleared before the checks, so a rejected stroke is thrown away too.
    live.value = emptyList()
    // Pen / marker need at least two points; the other tools also need the
    // drag span to be longer than the base stroke width.
    val isDraw = tool.value == Tool.PEN || tool.value == Tool.MARKER
    // Straight distance between the first and last points.
    val span = if (pts.size > 1) hypot(pts.last().x - pts.first().x, pts.last().y - pts.first().y)
    else 0f
    val ok = if (isDraw) pts.size > 1 else pts.size > 1 && span > strokeWidth
    if (ok) {
        // Box, arrow and blur store only the two ends.
        val points = if (tool.value == Tool.PEN || tool.value == Tool.MARKER) pts
        else listOf(pts.first(), pts.last())
        marks.add(
            Mark(
                tool.value, points, color.value,
                strokeWidth * when (tool.value) {
                    // For example, a strokeWidth of 10 gives a marker width of 32 and a box or
                    // arrow width of 9.
                    Tool.MARKER -> 3.2f   // wide marker band
                    Tool.BOX    -> 0.9f
                    Tool.ARROW  -> 0.9f
                    else        -> 0.75f  // pen / blur
                }
            )
        )
    }
}
