/*
 * Seeks the current player to the tapped fraction of the touch area's width, then copies the
 * player's reported position into shared state.
 */
package com.example.leoncommunity.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private class AudioSeekHandler(
    private val playerState: MutableState<MediaPlayer?>,
    private val scope: PointerInputScope,
    private val posState: MutableState<Int>
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        val p = playerState.value ?: return
        // Maps x onto the duration: x=150 on a 300 px wide area with a 60000 ms clip seeks to
        // 30000 ms.
        val target = (position.x / scope.size.width * p.duration).toInt()
        p.seekTo(target)
        posState.value = p.currentPosition
    }
}
