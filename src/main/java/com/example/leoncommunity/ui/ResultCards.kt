/*
 * Lists the Voice Lab's model results, one row per LabResult, with a status line chosen from its
 * state and a play/stop button only on finished runs that have audio. The shared playing state
 * holds the key of the row now playing, so at most one row shows Stop.
 */
package com.example.leoncommunity.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** The Voice Lab's model rows: what each model is, how its run went, and a play button once done. */
@Composable
fun ResultCards(cases: List<LabResult>, playing: MutableState<String?>) {
    // The index serves both to mark the last row and to build the row's "m$i" play key.
    cases.forEachIndexed { i, r ->
        val status = when (r.state) {
            "missing" -> "model files not on this phone"
            "running" -> "converting… ${(r.progress * 100).toInt()}%"
            "done" -> "done in ${r.ms} ms"
            "error" -> "failed: ${r.error}"
            else -> null
        }
        // An unknown state gives a null status, which listOfNotNull drops, leaving only the
        // subtitle.
        ListRow(
            Icons.Rounded.GraphicEq, Color(0xFF34D399), r.name,
            subtitle = listOfNotNull(r.sub, status).joinToString("\n"),
            last = i == cases.lastIndex,
            trailing = if (r.state == "done" && r.audio != null) {
                {
                    // playMelodyToggle builds the click handler from this row's index, result and
                    // the shared playing state.
                    IconButton(onClick = playMelodyToggle(i, r, playing)) {
                        // A row is on when playing holds "m" plus its index; for example, "m2"
                        // marks the third row.
                        val on = playing.value == "m$i"
                        Icon(if (on) Icons.Rounded.Stop else Icons.Rounded.PlayArrow, if (on) "Stop ${r.name}" else "Play ${r.name}", tint = Color(0xFF34D399))
                    }
                }
            } else null,
        )
    }
}
