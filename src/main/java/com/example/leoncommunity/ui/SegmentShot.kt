/*
 * Runs VideoLab segmentation on a photo with the given context and returns the resulting Seg.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.Bitmap
import com.example.leoncommunity.media.VideoLab

internal fun segmentShot(ctx: Context, p: Bitmap): VideoLab.Seg = VideoLab.segment(ctx, p)
