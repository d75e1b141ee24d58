/*
 * Builds the onDone callback for playMelodyToggle; it nulls playingState so no melody shows as
 * playing.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun resetMelodyPlayback(playingState: MutableState<String?>): () -> Unit {
    var playing by playingState
    return { playing = null }
}
