/*
 * Builds the onDone callback that playKeyToggle passes to LabPlayer.play, setting playingState to
 * null.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// 끝까지 재생되면 "정지" → "듣기" 복귀
internal fun resetKeyPlayback(playingState: MutableState<String?>): () -> Unit {
    var playing by playingState
    return { playing = null }
}
