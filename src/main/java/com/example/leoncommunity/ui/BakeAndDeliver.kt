package com.example.leoncommunity.ui

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bake the marks onto the source off the main thread, then hand the result
 * to the caller.
 */
internal suspend fun bakeAndDeliver(src: Bitmap, marks: List<Mark>, onDone: (Bitmap) -> Unit) {
    // Baking runs on the Default dispatcher even for an empty list; onDone runs afterwards in the
    // caller's context.
    val baked = withContext(Dispatchers.Default) { bake(src, marks) }
    onDone(baked)
}
