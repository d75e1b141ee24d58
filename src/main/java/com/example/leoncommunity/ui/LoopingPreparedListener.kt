/*
 * Sets looping on each prepared MediaPlayer, so playback restarts at its end.
 */
package com.example.leoncommunity.ui

import android.media.MediaPlayer

// 視訊頁：起播即置循環。
internal object LoopingPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        player.isLooping = true
    }
}
