/*
 * Returns null on any exception. For video, the frame at time zero is scaled down to at most maxPx
 * wide, keeping its aspect ratio, or null if no frame exists. Images are handed to decodeSampled.
 */
package com.example.leoncommunity.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import kotlin.math.min

/** Decodes an image, or extracts a video's first frame, as a thumbnail. */
internal fun loadFileBitmap(video: Boolean, file: File, maxPx: Int): Bitmap? =
    try {
        if (video) {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(file.absolutePath)
                mmr.getFrameAtTime(0L)?.let { frame ->
                    val w = min(frame.width, maxPx)
                    // Scale is 1 when the frame already fits; 1920x1080 with maxPx 480 gives
                    // 480x270, with height kept at least 1.
                    val h = (frame.height * min(1f, maxPx.toFloat() / frame.width)).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(frame, w, h, true)
                }
            } finally {
                mmr.release()
            }
        } else {
            decodeSampled(file, maxPx)
        }
    } catch (_: Exception) {
        null
    }
