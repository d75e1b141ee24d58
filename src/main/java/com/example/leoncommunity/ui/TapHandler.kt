package com.example.leoncommunity.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * A tap leaves only one point, which commitHandler rejects, so a tap alone never adds a mark.
 */
fun tapHandler(
    ox: Float,
    scale: Float,
    src: Bitmap,
    oy: Float,
    live: MutableState<List<Offset>>
): (Offset) -> Unit = tap@{ p ->
    // A tap replaces the live stroke with that single point.
    live.value = listOf(toPic(ox, scale, src, oy, p))
}
