/*
 * Stops the wrapped VideoView's playback when its disposable effect leaves composition.
 */
package com.example.leoncommunity.ui

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult

// 視訊頁：離場時停播 VideoView。
class VideoViewDisposable(private val view: VideoView) : DisposableEffectResult {
    override fun dispose() {
        view.stopPlayback()
    }
}
