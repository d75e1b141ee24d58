package com.example.leoncommunity.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Bake the marks onto the source (left as is when there are none), then hand
 * back an ImageBitmap for the preview.
 */
internal suspend fun bakeToImageBitmap(src: Bitmap, marks: List<Mark>): ImageBitmap {
    // With no marks the bake step is skipped and the source bitmap itself is wrapped.
    val baked = if (marks.isEmpty()) src else bake(src, marks)
    return baked.asImageBitmap()
}
