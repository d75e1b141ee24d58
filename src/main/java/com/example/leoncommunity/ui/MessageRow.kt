/*
 * Draws one chat message: its bubble, its reactions and, while the menu is open, a reaction bar
 * and the action list. MessageRow handles the parts that belong to the row: the selection or
 * highlight tint, the check icon while selecting, the horizontal swipe offset, and Back closing
 * the menu. It hands the content to Bubble, which chooses what to draw first by deleted state and
 * then by kind. The choices are a call pill, text with a link preview, a contact card, a location,
 * or a list of media items. The smaller composables supply the reply quote, media lead icons,
 * delivery ticks and the menu, whose items each pass an action to onAction.
 */
package com.example.leoncommunity.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Shortcut
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.LinkPreview
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.ReplyRef
import com.example.leoncommunity.data.replyLabel
import com.example.leoncommunity.media.ApkInstaller
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.mineBubble
import com.example.leoncommunity.ui.theme.mineMuted
import com.example.leoncommunity.ui.theme.mineText
import com.example.leoncommunity.ui.theme.seenTick
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import com.example.leoncommunity.ui.theme.theirBubble
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One message of the thread: its bubble (who sent it, the reply it answers, the body, the
 * reactions, time, signature and delivery), swipe left to reply, and — while [menuOpen] — the
 * reaction bar and the message menu. A tap opens the menu (or toggles the message while
 * [selecting]); a long press selects it. Photos, videos and locations show themselves; voice
 * and other files show as a labelled line here.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    m: Message,
    album: List<Message>?,
    peerName: String,
    saved: Boolean,
    above: Boolean,
    below: Boolean,
    selecting: Boolean,
    selected: Boolean,
    highlighted: Boolean,
    searchTerm: String?,
    menuOpen: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onSwipe: () -> Unit,
    onMenuDismiss: () -> Unit,
    onReact: (String) -> Unit,
    onMoreReactions: () -> Unit,
    onAction: (String) -> Unit,
    onJump: (Long) -> Unit,
    onJoinCall: (String, Boolean) -> Unit,
    onOpenMedia: (Message) -> Unit,
    onOpenContact: (Long, String, String, String?, String, String) -> Unit,
) {
    // This scope runs the swipe animations started from the drag handlers.
    val scope = rememberCoroutineScope()
    // The row's horizontal offset in pixels. It starts at 0, the rest position.
    val swipe = remember { Animatable(0f) }
    // A 72 dp limit in pixels, handed to the drag and release handlers.
    val maxSwipe = with(LocalDensity.current) { 72.dp.toPx() }
    // The pointerInput below restarts only for another m.id. Reading onSwipe through this state
    // lets a drag that is already running still call the latest callback.
    val swiped = rememberUpdatedState(onSwipe)
    // Back is taken only while the menu is open, and it only closes the menu.
    BackHandler(enabled = menuOpen, onBack = onMenuDismiss)
    // A row that is both highlighted and selected takes the stronger 0.22 tint.
    val tint = when { highlighted -> emerald.copy(alpha = 0.22f); selected -> emerald.copy(alpha = 0.12f); else -> Color.Transparent }
    // A message grouped under the one above gets 1 dp of vertical padding instead of 3 dp.
    Column(
        Modifier.fillMaxWidth().background(tint).padding(horizontal = 8.dp, vertical = if (above) 1.dp else 3.dp),
        horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start,
    ) {
        // The bar is given the emoji of the user's own reaction, if any, so it can mark it. A
        // deleted message gets no bar.
        if (menuOpen && !m.deleted) ReactionBar(m.reactions.firstOrNull { it.mine }?.emoji, onReact, onMoreReactions)
        Row(
            Modifier.fillMaxWidth().offset { IntOffset(swipe.value.roundToInt(), 0) }.pointerInput(m.id) {
                detectHorizontalDragGestures(
                    onDragEnd = MessageRowRelease(swipe, maxSwipe, scope, swiped),
                    onDragCancel = MessageRowSettle(scope, swipe),
                    onHorizontalDrag = MessageRowDrag(scope, swipe, maxSwipe),
                )
            },
            horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While selecting, a filled or empty circle leads the bubble.
            if (selecting) Icon(
                if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                if (selected) "Selected" else "Not selected",
                Modifier.padding(end = 8.dp).size(22.dp), tint = if (selected) emerald else textMuted,
            )
            // While the menu is open, a tap on the bubble closes the menu instead of calling
            // onTap.
            Bubble(m, album, peerName, saved, above, below, searchTerm, if (menuOpen) onMenuDismiss else onTap, onLongPress,
                onJump, onJoinCall, onOpenMedia, onOpenContact)
        }
        // Reaction chips show whenever there is at least one reaction, with or without the menu.
        if (m.reactions.isNotEmpty()) ReactionChips(m.reactions, m.mine, onReact)
        if (menuOpen) MessageMenu(m, onAction)
    }
}

/**
 * Draws the bubble of one message: a forwarded line, a reply quote, content chosen by kind, and a
 * footer with the signature mark, pin, edited note, time and delivery state. Width stays between
 * 72 and 300 dp. A tap and a long press on any blank part of the bubble go to onTap and onLong.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Bubble(
    m: Message, album: List<Message>?, peerName: String, saved: Boolean, above: Boolean, below: Boolean,
    searchTerm: String?, onTap: () -> Unit, onLong: () -> Unit, onJump: (Long) -> Unit,
    onJoinCall: (String, Boolean) -> Unit, onOpenMedia: (Message) -> Unit,
    onOpenContact: (Long, String, String, String?, String, String) -> Unit,
) {
    // Own messages use the mine colours, others the common text colours, for both the main and the
    // muted tone.
    val fg = if (m.mine) mineText else textPrimary
    val muted = if (m.mine) mineMuted else textMuted
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(
        Modifier.widthIn(min = 72.dp, max = 300.dp).clip(BubbleShape(m.mine, !below, above, below))
            .background(if (m.mine) mineBubble else theirBubble)
            .combinedClickable(onClick = onTap, onLongClick = onLong)
            .padding(bubblePadding(m.mine, 12.dp, 7.dp, 6.dp)),
    ) {
        m.forwardedFrom?.let { Text("Forwarded from $it", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
        m.reply?.let { ReplyQuote(it, peerName, m.mine, fg, onJump) }
        when {
            // A deleted message shows only this placeholder, whatever its kind.
            m.deleted -> Text("Message deleted", color = muted, fontSize = 14.sp, fontStyle = FontStyle.Italic)
            // Covers every kind that starts with "call_", such as "call_voice" and "call_video".
            m.kind.startsWith("call_") -> CallPill(m, fg, onTap, onLong, onJoinCall)
            m.kind == "text" -> {
                val body = m.body.orEmpty()
                // A text of one to three emoji only shows them large.
                val big = emojiOnlyCount(body) in 1..3
                // DecryptingText is enabled only for messages from others whose fxDone is still
                // false, and it is keyed by "m" plus the id.
                DecryptingText("m${m.id}", body, if (big) 40.sp else 15.sp, fg, m.id, enabled = !m.mine && !m.fxDone) {
                    // On their own bubble, own messages draw links in mineText and other messages
                    // draw them in emerald.
                    if (big) LinkifiedText(body, fg, if (m.mine) mineText else emerald, 40.sp, onTap, onLong, searchTerm)
                    else BubbleLinkifiedContent(body, fg, m, onTap, onLong, searchTerm)
                }
                // Only text messages get a link preview.
                LinkPreviewCard(body, m.mine)
            }
            m.kind == "contact" -> ContactCard(m, fg, muted, onOpenContact)
            m.kind == "location" -> LocationContent(m, onLong)
            else -> for (item in album ?: listOf(m)) {
                // A photo or video shows itself (a tap opens it); other media is named.
                if (item.kind == "photo" || item.kind == "video") VisualContent(item, { onOpenMedia(item) }, onLong) else
                if (item.kind == "voice") VoiceBubble(item.id, item.media, null, item.durationMs ?: 0L, item.waveform, m.mine,
                    title = if (item.mine) "You" else peerName) else
                if (item.kind == "video_note") VideoNoteBubble(item.id, item.media, null, item.durationMs ?: 0L,
                    title = if (item.mine) "You" else peerName) else
                Row(
                    Modifier.clickable {
                        // Each item of an album gets its own row, and its click is chosen by the
                        // item's own kind and file name.
                        if (item.kind == "photo" || item.kind == "video") onOpenMedia(item)
                        // An app bundle installs (its first tap may ask for the permission to).
                        else if (ApkInstaller.isBundle(item.fileName)) scope.launch {
                            (try { Api.mediaFile(ctx, item.media!!) } catch (_: Exception) { null })?.let { ApkInstaller.install(ctx, it) }
                        } else onTap()
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The lead icon comes from ReplyLead, so it draws nothing for a kind that
                    // isn't listed there.
                    ReplyLead(item.kind, item.media, fg, 28.dp, Modifier.padding(end = 8.dp))
                    Column {
                        Text(replyLabel(item.kind, null, item.fileName, item.durationMs), color = fg, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (item.fileSize != null && item.kind in listOf("file", "audio"))
                            Text(formatBytes(item.fileSize), color = muted, fontSize = 12.sp)
                    }
                }
                // A caption that isn't blank is drawn under each item.
                if (!item.body.isNullOrBlank() && item.kind != "location")
                    BubbleLinkifiedContent(item.body, fg, item, onTap, onLong, searchTerm)
            }
        }
        // The footer sits at the bubble's end edge, under the content.
        Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            SignatureMark(m, muted)
            if (m.pinned) Icon(Icons.Filled.PushPin, "Pinned", Modifier.size(12.dp), tint = muted)
            // Deleted messages hide the "edited" note even when edited is set.
            if (m.edited && !m.deleted) Text("edited", Modifier.padding(end = 4.dp), color = muted, fontSize = 11.sp)
            Text(clockTime(m.at), color = muted, fontSize = 11.sp)
            // Ticks show only on own messages, and not in the saved thread.
            if (m.mine && !saved) DeliveryMark(m)
        }
    }
}

/** Sending (still queued here), Sent, Delivered, Read. */
@Composable
private fun DeliveryMark(m: Message) {
    // The order matters: an unsent message shows Sending before anything else, and Read wins over
    // Delivered when both are set.
    val (icon, label) = when {
        !m.sent -> Icons.Filled.Schedule to "Sending"
        m.read -> Icons.Filled.DoneAll to "Read"
        m.delivered -> Icons.Filled.DoneAll to "Delivered"
        else -> Icons.Filled.Done to "Sent"
    }
    // The tint is seenTick only when the message has been read.
    Icon(icon, label, Modifier.padding(start = 3.dp).size(15.dp), tint = if (m.read) seenTick else mineMuted)
}

/** The message a reply answers (or the part of it quoted); a tap jumps to it. */
@Composable
private fun ReplyQuote(r: ReplyRef, peerName: String, mine: Boolean, fg: Color, onJump: (Long) -> Unit) {
    // In own bubbles the quote uses mineText as its accent, elsewhere emerald.
    val accent = if (mine) mineText else emerald
    Row(
        Modifier.padding(bottom = 4.dp).clip(RoundedCornerShape(8.dp)).background(accent.copy(alpha = 0.12f))
            .clickable(enabled = r.id > 0) { onJump(r.id) }.padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(3.dp).height(36.dp).background(accent))
        Spacer(Modifier.width(6.dp))
        // A quote has no lead icon and its text is shown in curly quotes.
        if (!r.quote) ReplyLead(r.kind, r.media, accent, 28.dp, Modifier.padding(end = 6.dp))
        Column {
            // The quoted sender is "You" for own messages, otherwise the peer's name.
            Text(if (r.mine) "You" else peerName, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(if (r.quote) "“${r.text}”" else r.text, color = fg, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The small lead of a reply to media: what kind of media it is. Text needs none. */
@Composable
internal fun ReplyLead(kind: String, media: String?, tint: Color, size: Dp, modifier: Modifier = Modifier) {
    // For "text" and any unknown kind the function returns before drawing, so no empty box is
    // left.
    val icon: ImageVector = when (kind) {
        "photo" -> Icons.Filled.Image
        "video", "video_note" -> Icons.Filled.Videocam
        "voice" -> Icons.Filled.Mic
        "audio" -> Icons.Filled.MusicNote
        "file" -> Icons.Filled.InsertDriveFile
        "location" -> Icons.Filled.Place
        "contact" -> Icons.Filled.Person
        "call_voice", "call_video" -> Icons.Filled.Call
        else -> return
    }
    // The icon takes 60% of the box, e.g. 16.8 dp in a 28 dp box.
    Box(modifier.size(size).clip(RoundedCornerShape(6.dp)).background(tint.copy(alpha = 0.18f)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(size * 0.6f), tint = tint)
    }
}

/** A call in the thread: how it went; a live one joins on tap. */
@Composable
private fun CallPill(m: Message, fg: Color, onTap: () -> Unit, onLong: () -> Unit, onJoinCall: (String, Boolean) -> Unit) {
    val video = m.kind == "call_video"
    // A null ended counts as ended, so only an explicit false makes the call live.
    val ended = m.ended != false
    Row(
        Modifier.pointerInput(m.id, ended) {
            // Keyed on ended as well, so the tap handler is rebuilt once a live call ends.
            detectTapGestures(onTap = CallPillTap(ended, m, onTap, onJoinCall, video), onLongPress = CallPillLongPress(onLong))
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (video) Icons.Filled.Videocam else Icons.Filled.Call, null, Modifier.size(18.dp),
            tint = if (CallTitles.missed(m.mine, m.body)) danger else fg)
        Spacer(Modifier.width(8.dp))
        Text(CallTitles.preview(video, m.mine, ended, m.body), color = fg, fontSize = 14.sp)
    }
}

/** A shared contact; one on Leon Community can be messaged from here. */
@Composable
private fun ContactCard(m: Message, fg: Color, muted: Color, onOpenContact: (Long, String, String, String?, String, String) -> Unit) {
    // If the body is null or isn't valid JSON, an empty object is used, so the card shows
    // "Contact" with no second line.
    val o = remember(m.body) { runCatching { JSONObject(m.body ?: "") }.getOrNull() ?: JSONObject() }
    // A user_id above 0 means the contact is on the app.
    val user = o.optLong("user_id", 0L)
    Row(verticalAlignment = Alignment.CenterVertically) {
        ReplyLead("contact", null, fg, 36.dp, Modifier.padding(end = 8.dp))
        Column {
            Text(o.optString("name", "Contact"), color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The app's users show their @username, others their phone. A missing field reads as
            // "", which hides the line.
            val sub = if (user > 0) "@" + o.optString("username") else o.optString("phone")
            if (sub.isNotEmpty()) Text(sub, color = muted, fontSize = 12.sp)
        }
    }
    // The Message button appears only for contacts that are on the app.
    if (user > 0) Text(
        "Message", Modifier.padding(top = 4.dp).clip(RoundedCornerShape(8.dp)).clickable {
            // An empty avatar becomes null, and a missing colour falls back to "#10b981".
            onOpenContact(user, o.optString("name"), o.optString("username"), o.optString("avatar").ifEmpty { null },
                o.optString("initials"), o.optString("color", "#10b981"))
        }.padding(horizontal = 6.dp, vertical = 4.dp),
        color = if (fg == mineText) mineText else emerald, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** The card of the first link in [body], made on the sender's phone ([Api.linkPreview]). */
@Composable
private fun LinkPreviewCard(body: String, mine: Boolean) {
    // Only the first link is used. Without a link nothing is drawn.
    val url = remember(body) { findLinks(body).firstOrNull()?.let { normalizeUrl(body.substring(it)) } } ?: return
    val ctx = LocalContext.current
    // Keyed by url, so the old card and image clear when the link changes.
    var card by remember(url) { mutableStateOf<LinkPreview?>(null) }
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // The effect restarts when the url changes. A failed lookup leaves card null, and then nothing
    // shows.
    LaunchedEffect(url) {
        card = try { Api.linkPreview(ctx, url) } catch (_: Exception) { null }
        // The image is decoded on the IO dispatcher, and only if the card names one.
        image = card?.img?.let { key -> withContext(Dispatchers.IO) { loadLinkPreviewBitmap(ctx, key) } }
    }
    val c = card ?: return
    val accent = if (mine) mineText else emerald
    Row(Modifier.padding(top = 6.dp).clip(RoundedCornerShape(8.dp)).background(accent.copy(alpha = 0.10f)).padding(end = 8.dp)) {
        Box(Modifier.width(3.dp).height(48.dp).background(accent))
        // weight(1f, fill = false) lets the text shrink to leave room for the image without
        // stretching short text.
        Column(Modifier.padding(start = 8.dp, top = 4.dp, bottom = 4.dp).weight(1f, fill = false)) {
            c.site?.let { Text(it, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
            c.title?.let { Text(it, color = if (mine) mineText else textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            c.desc?.let { Text(it, color = if (mine) mineMuted else textMuted, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
        }
        // The image is cropped to a 48 dp square at the card's end.
        image?.let { Image(it, null, Modifier.padding(top = 4.dp).size(48.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop) }
    }
}

/** The actions on one message; each hands its name to [onAction]. */
@Composable
private fun MessageMenu(m: Message, onAction: (String) -> Unit) {
    val call = m.kind.startsWith("call_")
    // Calls and deleted messages never count as having text, even with a body.
    val hasText = !m.body.isNullOrBlank() && !call && !m.deleted
    Column(
        Modifier.padding(top = 4.dp).widthIn(min = 180.dp).clip(RoundedCornerShape(14.dp)).background(surface)
            .padding(vertical = 4.dp),
    ) {
        // A deleted message offers only Select and Delete.
        if (!m.deleted) {
            if (!call) MenuItem(Icons.Filled.Reply, "Reply", MessageMenuReplyAction(onAction))
            if (hasText && m.kind == "text") MenuItem(Icons.Filled.FormatQuote, "Quote", MessageMenuQuote(onAction))
            if (hasText) MenuItem(Icons.Filled.ContentCopy, "Copy", MessageMenuCopy(onAction))
            // Edit is offered only on own messages of the kinds text, photo, video, file and
            // audio.
            if (m.mine && m.kind in listOf("text", "photo", "video", "file", "audio")) MenuItem(Icons.Filled.Edit, "Edit", MessageMenuEdit(onAction))
            if (!call) MenuItem(Icons.Filled.Shortcut, "Forward", MessageMenuForward(onAction))
            MenuItem(Icons.Filled.PushPin, if (m.pinned) "Unpin" else "Pin", MessageMenuPin(onAction))
            if (!call) MenuItem(Icons.Filled.Fingerprint, "Sign", MessageMenuSign(onAction))
            // Photos and videos that have media get both save actions. Other kinds with media get
            // only Save to Downloads.
            if (m.media != null && m.kind in listOf("photo", "video")) MenuItem(Icons.Filled.Download, "Save to gallery", MessageMenuSave(onAction))
            if (m.media != null) MenuItem(Icons.Filled.Download, "Save to Downloads", MessageMenuDownload(onAction))
        }
        MenuItem(Icons.Filled.CheckCircle, "Select", MessageMenuSelectAction(onAction))
        // Delete is drawn in the danger colour and is always offered.
        MenuItem(Icons.Filled.Delete, "Delete", MessageMenuDelete(onAction), danger)
    }
}

/**
 * One row of the menu: an icon and a label in the same tint, and the whole row is clickable.
 */
@Composable
private fun MenuItem(icon: ImageVector, label: String, onClick: () -> Unit, tint: Color = textPrimary) {
    Row(Modifier.clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(12.dp))
        Text(label, color = tint, fontSize = 15.sp)
    }
}
