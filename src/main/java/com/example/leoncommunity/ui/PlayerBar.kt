/*
 * Shows a playback bar only while VoicePlayer holds a key. Each composition reads the playing
 * flag, title, position, duration and speed from VoicePlayer, and sends pause, speed and stop taps
 * to the shared PlayerBarToggle, PlayerBarCycleSpeed and PlayerBarStop actions, so the bar keeps
 * no state of its own.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.media.VoicePlayer
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary

/** The bar over the thread (or the chats list) while a voice or video message plays: pause, where
 *  it is, speed, stop; a tap on what plays calls [onOpen]. */
@Composable
internal fun PlayerBar(onOpen: (() -> Unit)? = null) {
    // Nothing is drawn unless something is loaded in the player.
    if (VoicePlayer.key == null) return
    Row(Modifier.fillMaxWidth().background(surface).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = PlayerBarToggle) {
            // The icon and its spoken label both follow VoicePlayer.playing.
            Icon(if (VoicePlayer.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (VoicePlayer.playing) "Pause playing" else "Resume playing", tint = emerald)
        }
        // The title column is clickable only when an onOpen callback is given; otherwise it stays
        // inert.
        Column(Modifier.weight(1f).then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier)) {
            Text(VoicePlayer.title, color = textPrimary, fontSize = 14.sp, maxLines = 1)
            // Shows position and total length, both in formatDuration's format, separated by a
            // slash.
            Text(formatDuration(VoicePlayer.positionMs) + " / " + formatDuration(VoicePlayer.durationMs), color = textMuted, fontSize = 12.sp)
        }
        // The speed label is itself the button; each tap calls PlayerBarCycleSpeed.
        Text(speedLabel(VoicePlayer.speed), Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = PlayerBarCycleSpeed)
            .semantics { contentDescription = "Playback speed" }.padding(8.dp), color = emerald, fontSize = 13.sp)
        IconButton(onClick = PlayerBarStop) { Icon(Icons.Filled.Close, "Stop playing", tint = textMuted) }
    }
}
