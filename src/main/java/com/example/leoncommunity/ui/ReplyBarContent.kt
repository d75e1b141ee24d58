/*
 * Draws a bar showing which message is being edited, quoted or replied to, all from the one
 * message passed in. The mode comes from the shared holders in a fixed priority: an editing
 * message first, then quote text, and otherwise a reply. The icon and the title both use that
 * order, so they always agree. The close button dismisses the mode by clearing those shared
 * holders, not any local state. As an extension on AnimatedVisibilityScope, it can only be called
 * inside an animated-visibility block.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.oneLine
import com.example.leoncommunity.data.replyLabel
import com.example.leoncommunity.ui.theme.Emerald
import com.example.leoncommunity.ui.theme.TextPrimary
import com.example.leoncommunity.ui.theme.TextTertiary

/**
 * Content of the animated edit/quote/reply bar shown for [barMsg]; renders nothing when [barMsg] is null.
 */
@Composable
internal fun AnimatedVisibilityScope.ReplyBarContent(
    barMsg: Message?,
    editing: MutableState<Message?>,
    draft: MutableState<TextFieldValue>,
    replyTo: MutableState<Message?>,
    quote: MutableState<String?>,
    contact: Contact,
) {
    if (barMsg != null) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same priority as the title below. For example, with both editing and quote set, the
            // Edit icon is shown.
            Icon(
                when {
                    editing.value != null -> Icons.Filled.Edit
                    quote.value != null -> Icons.Filled.FormatQuote
                    else -> Icons.Filled.Reply
                },
                null,
                Modifier.size(22.dp),
                tint = Emerald,
            )
            Spacer(Modifier.width(12.dp))
            // This is a 2 by 34 dp emerald stripe, with 12 dp of space before it and 8 dp after.
            Box(Modifier.width(2.dp).height(34.dp).background(Emerald))
            Spacer(Modifier.width(8.dp))
            // The media lead is drawn only when no quote is set, so a quote shows text alone.
            if (quote.value == null) ReplyLead(barMsg.kind, barMsg.media, Emerald, 36.dp, Modifier.padding(end = 8.dp))
            // weight(1f) gives this column all the width left over after the fixed-size pieces and
            // the 36 dp close button, so long text is cut short rather than pushing the button out
            // of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    when {
                        editing.value != null -> "Edit message"
                        // The sender name depends only on the contact and on barMsg.mine.
                        quote.value != null -> "Quote from ${threadScreenSenderName(contact, barMsg.mine)}"
                        else -> "Reply to ${threadScreenSenderName(contact, barMsg.mine)}"
                    },
                    color = Emerald, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                // When a quote is set, it replaces the message summary. Otherwise replyLabel
                // builds one from the kind, body, file name and duration. The result passes
                // through oneLine, and maxLines = 1 with an ellipsis keeps it to one row.
                Text(
                    (quote.value ?: replyLabel(barMsg.kind, barMsg.body, barMsg.fileName, barMsg.durationMs)).oneLine(),
                    color = TextPrimary, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Closing clears the edit, reply and quote together, and the draft only when editing,
            // so no edit, reply or quote is left half set. Keying remember on the holders reuses
            // one lambda while they stay the same.
            IconButton(
                onClick = remember(editing, draft, replyTo, quote) {
                    { if (editing.value != null) draft.value = TextFieldValue(""); editing.value = null ; replyTo.value = null ; quote.value = null }
                },
                modifier = Modifier.size(36.dp),
            ) { Icon(Icons.Filled.Close, null, tint = TextTertiary, modifier = Modifier.size(18.dp)) }
        }
    }
}
