/*
 * Builds a toggle for result i's audio under the key "m$i", sharing playingState with the other
 * toggles.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun playMelodyToggle(i: Int, r: LabResult, playingState: MutableState<String?>): () -> Unit {
    var playing by playingState
    // Requires r.audio to be non-null at tap time, else !! throws.
    return {
                val key = "m$i"
                // 같은 항목을 두 번째 누르면 정지
                if (playing == key) { LabPlayer.stop(); playing = null }
                else { playing = key; LabPlayer.play(r.audio!!, r.rate,
                    // 끝나면 재생 상태 해제
                    onDone = resetMelodyPlayback(playingState)) }
            }
}
