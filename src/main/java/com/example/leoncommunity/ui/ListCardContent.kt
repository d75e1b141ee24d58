/*
 * Draws one row of a list tab for a message: an icon tile, the message's label, its size where
 * that applies, and the sender and day. A tap hands the message id to onShowInChat. The caller
 * stacks these rows and passes each one its index and the whole list, so a row can tell whether it
 * is last. Every row but the last draws a divider under itself.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.replyLabel
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary

/** One message of a list tab (voice, music, files): its kind, name, size, who sent it and when;
 *  a tap shows it in the chat. */
internal class ListCardContent(
    private val m: Message,
    private val who: (Message) -> String,
    private val index: Int,
    private val list: List<Any?>,
    private val tab: MutableState<String>,
    private val onShowInChat: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            Modifier.fillMaxWidth().clickable { onShowInChat(m.id) }.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TileIcon(Residue.describe(m.kind).second, Accent.blue, size = 44.dp)
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text column whatever width the icon leaves. Long names are then
            // cut by the ellipsis and never widen the row.
            Column(Modifier.weight(1f)) {
                Text(replyLabel(m.kind, null, m.fileName, m.durationMs), color = textPrimary, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The size line shows only for kinds "file" and "audio", and only when the size is
                // known.
                if (m.fileSize != null && m.kind in listOf("file", "audio")) Text(formatBytes(m.fileSize), color = textMuted, fontSize = 12.sp)
                // This line is the text from who(m), a middle dot, then dayLabel of m.at.
                Text(who(m) + " · " + dayLabel(m.at), color = textMuted, fontSize = 12.sp)
            }
        }
        // The divider goes only between rows, never after the last one.
        if (index != list.lastIndex) Box(Modifier.fillMaxWidth().padding(start = 72.dp).height(1.dp).background(borderDim))
    }
}
