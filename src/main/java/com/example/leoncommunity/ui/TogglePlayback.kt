/*
 * Runs toggle on the view, playing and player holders, then sets chrome to true, so every tap also
 * sets that flag.
 */
package com.example.leoncommunity.ui

import android.media.MediaPlayer
import android.widget.VideoView

import androidx.compose.runtime.MutableState

private class TogglePlayback(
    private val view: MutableState<VideoView?>,
    private val playing: MutableState<Boolean>,
    private val player: MutableState<MediaPlayer?>,
    private val chrome: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toggle(view, playing, player)
        chrome.value = true
    }
}
