/*
 * Frees a photo held in Compose state when its effect is disposed: it recycles the bitmap, then
 * sets the state to null so nothing draws it.
 */
package com.example.leoncommunity.ui

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// onDispose
class RecycleBitmapOnDispose(
    private val photo: MutableState<Bitmap?>
) : DisposableEffectResult {
    override fun dispose() {
        photo.value?.recycle()
        photo.value = null
    }
}
