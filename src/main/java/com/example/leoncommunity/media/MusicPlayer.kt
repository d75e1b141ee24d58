package com.example.leoncommunity.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The music mini player's place on screen: hidden while a floating video is shown large. */
object MusicPlayer {
    var showMiniPlayer by mutableStateOf(true)
}
