package com.example.leoncommunity.ui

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
