/*
 * Disposal result for a Compose effect that passes the key, player and position state to
 * stopAudioContent whenever the effect leaves composition or restarts.
 */
package com.example.leoncommunity.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class AudioContentDisposable(
    private val key: Long,
    private val player: MutableState<MediaPlayer?>,
    private val pos: MutableState<Int>
) : DisposableEffectResult {
    override fun dispose() {
        stopAudioContent(key, player, pos)
    }
}
