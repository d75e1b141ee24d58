/*
 * Supplies playOriginalToggle's onDone callback, which sets the shared playingState to null.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// 끝까지 재생되면 UI 상태 복귀
internal fun resetOriginalPlayback(playingState: MutableState<String?>): () -> Unit {
    var playing by playingState
    return { playing = null }
}
