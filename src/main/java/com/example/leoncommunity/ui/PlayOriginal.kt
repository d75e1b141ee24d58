/*
 * Builds a toggle for the raw input x under the fixed key "orig", played at rate 16000 and sharing
 * playingState with the other toggles.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun playOriginalToggle(x: FloatArray, playingState: MutableState<String?>): () -> Unit {
    var playing by playingState
    return {
                    // 같은 항목을 두 번째 누르면 정지
                    if (playing == "orig") { LabPlayer.stop(); playing = null }
                    else { playing = "orig"; LabPlayer.play(x, 16000, onDone = resetOriginalPlayback(playingState)) }
                }
}
