/*
 * Builds a click handler toggling playback of a keyed sample array; the shared playingState holds
 * the active key and is cleared when playback finishes.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun playKeyToggle(playingState: MutableState<String?>): (String, FloatArray) -> Unit {
    var playing by playingState
    return { key, y ->
            // 같은 항목을 두 번째 누르면 정지
            if (playing == key) { LabPlayer.stop(); playing = null }
            else { playing = key; LabPlayer.play(y, 32000, onDone = resetKeyPlayback(playingState)) }
        }
}
