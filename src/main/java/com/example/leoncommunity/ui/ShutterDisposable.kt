/*
 * On effect disposal, releases the shutter sound if one is present and ignores any exception from
 * release.
 */
package com.example.leoncommunity.ui

import android.media.MediaActionSound

import androidx.compose.runtime.DisposableEffectResult

internal class ShutterDisposable(private val shutter: MediaActionSound?) : DisposableEffectResult {
    override fun dispose() {
        try { shutter?.release() } catch (_: Exception) {}
    }
}
