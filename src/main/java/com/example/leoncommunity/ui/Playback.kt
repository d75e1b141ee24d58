package com.example.leoncommunity.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Key of the item that is playing right now, or null if nothing plays.
object Playback {
    /**
     * Compose state, so readers recompose when it changes; a single key lets only one item play.
     */
    var playingKey: Long? by mutableStateOf(null)
}

/** Lets go of the player of audio item [key] as it leaves the screen, keeping in [pos] where it got to. */
internal fun stopAudioContent(key: Long, player: MutableState<MediaPlayer?>, pos: MutableState<Int>) {
    player.value?.let { pos.value = it.currentPosition; it.release() }
    player.value = null
    if (Playback.playingKey == key) Playback.playingKey = null
}
