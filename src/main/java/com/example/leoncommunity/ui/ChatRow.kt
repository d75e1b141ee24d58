package com.example.leoncommunity.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.seenTick
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary

/**
 * One chat of the chats list: avatar (a check while selected, a dot while the peer is online),
 * name and time, then the last message with its delivery ticks, the pin and the unread count. The
 * chat with myself is Saved Messages.
 */
@Composable
fun ChatRow(c: Contact, selected: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth()
            .background(if (selected) emerald.copy(alpha = 0.12f) else Color.Transparent)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            if (c.saved) TileIcon(Icons.Filled.Bookmark, Accent.blue, size = 54.dp)
            else Avatar(c.name, c.initials, c.color, c.avatar, size = 54.dp)
            if (selected) {
                Box(
                    Modifier.align(Alignment.BottomEnd).size(20.dp).background(emerald, CircleShape).border(2.dp, bg, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Check, "Selected", Modifier.size(12.dp), tint = emeraldInk) }
            } else if (c.online && !c.saved) {
                Box(Modifier.align(Alignment.BottomEnd).size(14.dp).background(emerald, CircleShape).border(2.dp, bg, CircleShape))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (c.saved) "Saved Messages" else c.name, Modifier.weight(1f, fill = false),
                    color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (c.muted) Icon(Icons.Filled.VolumeOff, "Muted", Modifier.padding(start = 4.dp).size(14.dp), tint = textMuted)
                Spacer(Modifier.weight(1f))
                Text(listTime(c.lastAt), color = if (c.unread > 0 && !c.muted) emerald else textMuted, fontSize = 12.sp)
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // My own last message carries its delivery state; the chat with myself has none.
                if (c.lastMine == true && !c.saved) {
                    Icon(if (c.lastDelivered) Icons.Filled.DoneAll else Icons.Filled.Done,
                        if (c.lastRead) "Read" else if (c.lastDelivered) "Delivered" else "Sent",
                        Modifier.padding(end = 4.dp).size(15.dp), tint = if (c.lastRead) seenTick else textMuted)
                }
                // A sealed message is not shown in the list before it has been opened.
                if (c.lastSealed) Icon(Icons.Filled.Lock, null, Modifier.padding(end = 4.dp).size(13.dp), tint = emerald)
                // A call row keeps its outcome ("reason|seconds") as its body: shown as the call's title.
                val body = if (c.lastSealed) "Encrypted message"
                    else if (c.lastKind?.startsWith("call_") == true)
                        CallTitles.preview(c.lastKind == "call_video", c.lastMine == true, c.lastEnded == true, c.lastBody)
                    else c.lastBody.orEmpty()
                Text(c.reaction?.let { "$it · $body" } ?: body, Modifier.weight(1f),
                    color = textMuted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (c.pinned) Icon(Icons.Filled.PushPin, "Pinned", Modifier.padding(start = 4.dp).size(15.dp), tint = textMuted)
                if (c.unread > 0) {
                    Box(
                        Modifier.padding(start = 6.dp).defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
                            .background(if (c.muted) textMuted else emerald, CircleShape).padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text(if (c.unread > 99) "99+" else "${c.unread}", color = emeraldInk, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
