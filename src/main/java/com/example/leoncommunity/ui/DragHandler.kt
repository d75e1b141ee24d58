package com.example.leoncommunity.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Each change is consumed so other pointer handlers skip it.
 */
fun dragHandler(
    ox: Float,
    scale: Float,
    src: Bitmap,
    oy: Float,
    tool: MutableState<Tool>,
    live: MutableState<List<Offset>>
): (PointerInputChange, Offset) -> Unit = drag@{ change, _ ->
    change.consume()
    val p = toPic(ox, scale, src, oy, change.position)
    // Free-hand tools record the whole path; the other tools keep only the two
    // ends (a straight segment).
    val next = if (tool.value == Tool.PEN || tool.value == Tool.MARKER) live.value + p
    else listOf(live.value.firstOrNull() ?: p, p)
    // For straight tools the first point stays the anchor, and an empty stroke starts at p.
    live.value = next
}
