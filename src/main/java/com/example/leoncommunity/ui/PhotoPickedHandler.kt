/*
 * Makes a newly picked bitmap the current photo, clears the segmentation, result and error from
 * earlier, and closes the camera.
 */
package com.example.leoncommunity.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.media.VideoLab

internal class PhotoPickedHandler internal constructor(
    private val photo: MutableState<Bitmap?>,
    private val seg: MutableState<VideoLab.Seg?>,
    private val result: MutableState<Bitmap?>,
    private val error: MutableState<String?>,
    private val camera: MutableState<Boolean>,
) : Function1<Bitmap, Unit> {
    override fun invoke(bmp: Bitmap) {
        photo.value = bmp
        // Clearing these fields leaves no segmentation, result or error from the previous photo
        // alongside the new one.
        seg.value = null
        result.value = null
        error.value = null
        camera.value = false
        return
    }
}
