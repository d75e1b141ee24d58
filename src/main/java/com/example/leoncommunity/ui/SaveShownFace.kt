/*
 * Stores a Compose ImageBitmap as the shown face. It converts the image to an Android Bitmap, then
 * passes it to FaceFx.saveShown with the candidate's current long value.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import com.example.leoncommunity.media.FaceFx

internal suspend fun saveShownFace(
    ctx: Context,
    candidate: MutableLongState,
    bitmap: ImageBitmap
) {
    val bmp = bitmap.asAndroidBitmap()
    FaceFx.saveShown(ctx, candidate.longValue, bmp)
}
