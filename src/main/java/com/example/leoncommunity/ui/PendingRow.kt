/*
 * Draws chat bubbles for uploads that have not been sent yet, aligned to the end of the row in the
 * own-bubble colours. PendingRow shows a single upload with cancel and, once it has failed, retry.
 * PendingAlbumRow shows a file count, one status line per item and a single retry for the whole
 * album. Both wrap their content in PendingBubble, whose spacing and shape follow the above and
 * below flags, and both take their status lines from PendingState.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.clickable
import androidx.compose.ui.draw.clip
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.replyLabel
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.mineBubble
import com.example.leoncommunity.ui.theme.mineMuted
import com.example.leoncommunity.ui.theme.mineText

/** An upload on its way into the chat: what it is, its progress (or that it waits for the
 *  network), and cancel; a failed one offers to try again. */
@Composable
internal fun PendingRow(p: PendingUpload, above: Boolean, below: Boolean, onRetry: () -> Unit, onCancel: () -> Unit) {
    PendingBubble(above, below) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Uses the upload's name when it has one, otherwise a label built from its kind,
            // caption and duration. A weight without fill lets a long title shrink and end in an
            // ellipsis to leave room for the buttons, without stretching a short one.
            Text(
                p.name ?: replyLabel(p.kind, p.caption, p.name, p.durationMs), Modifier.weight(1f, fill = false),
                color = mineText, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Retry appears only for a failed upload; cancel is always offered.
            if (p.failed) IconButton(onClick = onRetry, Modifier.size(32.dp)) { Icon(Icons.Filled.Refresh, "Try again", tint = mineText) }
            IconButton(onClick = onCancel, Modifier.size(32.dp)) { Icon(Icons.Filled.Close, "Cancel upload", tint = mineText) }
        }
        PendingState(p)
    }
}

/** Several uploads sent together as one album; failed ones are tried again together. */
@Composable
internal fun PendingAlbumRow(items: List<PendingUpload>, above: Boolean, below: Boolean, onRetry: () -> Unit) {
    PendingBubble(above, below) {
        Text("${items.size} files", color = mineText, fontSize = 14.sp)
        for (p in items) PendingState(p)
        // Shown if any item has failed; the one onRetry covers the whole album.
        if (items.any { it.failed }) Text(
            "Try again", Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp)).clickable(onClick = onRetry).padding(4.dp),
            color = mineText, fontSize = 13.sp,
        )
    }
}

@Composable
private fun PendingBubble(above: Boolean, below: Boolean, content: @Composable () -> Unit) {
    // A bubble with one above it gets 1dp of vertical padding instead of 3dp, so bubbles in a run
    // sit closer together.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = if (above) 1.dp else 3.dp), horizontalArrangement = Arrangement.End) {
        // Width stays between 160dp and 300dp; the shape is built from the above and below flags.
        Column(
            Modifier.widthIn(min = 160.dp, max = 300.dp).clip(BubbleShape(true, !below, above, below)).background(mineBubble)
                .padding(bubblePadding(true, 12.dp, 7.dp, 8.dp)),
        ) { content() }
    }
}

@Composable
private fun PendingState(p: PendingUpload) {
    // The first matching case wins: a failed upload shows its error even if it is also waiting,
    // and holding or processing comes before waiting.
    when {
        p.failed -> Text(p.error ?: "Couldn't send", color = danger, fontSize = 12.sp)
        // Shows the media text or the face-note text, whichever is present first, and nothing if
        // both are null.
        p.holding || p.processing -> Text(p.media ?: p.faceNote ?: "", color = mineMuted, fontSize = 12.sp)
        p.waiting -> Text("Waiting for network…", color = mineMuted, fontSize = 12.sp)
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            LinearProgressIndicator(progress = { p.progress }, Modifier.weight(1f), color = mineText, trackColor = mineMuted.copy(alpha = 0.3f))
            Spacer(Modifier.width(8.dp))
            // Progress runs from 0 to 1 and is truncated to a whole percent; for example, 0.456
            // shows as 45%.
            Text("${(p.progress * 100).toInt()}%", color = mineMuted, fontSize = 12.sp)
        }
    }
}
