/*
 * Shows a chat partner's profile as one three-column lazy grid: a header, cards of actions and
 * chat settings, a strip of tabs for what the chat shared, then the content of the chosen tab. All
 * screen state lives in remembered MutableStates inside PeerProfile. Two LaunchedEffects fill that
 * state: one, keyed on the contact, loads presence and then the safety code; the other, keyed on
 * the contact and tab, loads the tab's messages or links. While the wallpaper picker is open it
 * replaces the whole screen. The clear-chat confirmation is drawn over the grid, and the media
 * viewer opens over it when a MediaClick sets the viewer state.
 */
package com.example.leoncommunity.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.Presence
import com.example.leoncommunity.data.SharedLink
import com.example.leoncommunity.e2e.E2e
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The tabs of what a chat shared: their id (the type Api.sharedMessages takes) and label. */
private val SHARED_TABS = listOf(
    "media" to "Media", "gifs" to "GIFs", "voice" to "Voice", "music" to "Music", "files" to "Files", "links" to "Links",
)

/**
 * A chat partner's profile: who they are (name, @username to copy, presence, bio), a message and
 * the calls, the chat's notifications, wallpaper and safety code, clearing the chat, and what the
 * chat shared (photos and videos, GIFs, voice, music, files, links). [onShowInChat] opens the chat at a message.
 */
@Composable
fun PeerProfile(
    contact: Contact,
    onBack: () -> Unit,
    onMessage: () -> Unit,
    onCall: (Boolean) -> Unit,
    onShowInChat: (Long) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until Api.peer answers; until then, and if it fails, every presence field below
    // falls back to the cached Contact.
    val presence = remember { mutableStateOf<Presence?>(null) }
    // Null until the code is loaded; the safety-code row then shows a placeholder text instead.
    val code = remember { mutableStateOf<String?>(null) }
    val codeChanged = remember { mutableStateOf(false) }
    // Holds one of the ids in SHARED_TABS; each change restarts the second LaunchedEffect.
    val tab = remember { mutableStateOf("media") }
    val shared = remember { mutableStateOf<List<Message>>(emptyList()) }
    val links = remember { mutableStateOf<List<SharedLink>>(emptyList()) }
    val viewer = remember { mutableStateOf<Message?>(null) }
    val confirmClear = remember { mutableStateOf(false) }
    // An empty string means no error; the text is only shown when it is not empty, and a later
    // successful load does not reset it.
    val error = remember { mutableStateOf("") }
    val pickWallpaper = remember { mutableStateOf(false) }

    // Keyed on contact.id only, so it runs again just when a different contact is shown. A failed
    // presence load is swallowed so that the safety code still loads, but cancellation is rethrown
    // so that the coroutine stops when the screen leaves composition.
    LaunchedEffect(contact.id) {
        try {
            presence.value = Api.peer(ctx, contact.id, active = true)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
        // Both safety-code reads run off the main thread. If the change check throws, the code
        // counts as unchanged and no warning row appears.
        withContext(Dispatchers.IO) {
            code.value = loadSafetyCode(ctx, contact.id)
            codeChanged.value = try { checkCodeChanged(ctx, contact.id) } catch (_: Exception) { false }
        }
    }
    // Keyed on the tab as well, so switching tabs cancels the load still running and starts one
    // for the new tab. Only the list that belongs to the current tab is written; the other list
    // keeps its old value.
    LaunchedEffect(contact.id, tab.value) {
        try {
            if (tab.value == "links") links.value = Api.sharedLinks(ctx, contact.id)
            else shared.value = Api.sharedMessages(ctx, contact.id, tab.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // On failure the current tab's list is emptied, so it shows the empty text rather than
            // stale items. A null exception message falls back to a generic text.
            if (tab.value == "links") links.value = emptyList() else shared.value = emptyList()
            error.value = e.message ?: "Couldn't load what was shared"
        }
    }

    // The early return skips everything below, including the BackHandler, so this screen registers
    // no back handler while the picker is showing.
    if (pickWallpaper.value) {
        WallpaperPicker(chatId = contact.id, onDismiss = { pickWallpaper.value = false })
        return
    }
    BackHandler(onBack = onBack)
    val p = presence.value
    // Live presence wins over the values cached in the Contact.
    val muted = p?.muted ?: contact.muted
    val username = p?.username ?: contact.username
    // Remembered without a key, so Wallpapers.load runs once while this screen stays composed, and
    // it runs before own() is read.
    remember { Wallpapers.load(ctx) }
    val ownWallpaper = Wallpapers.own(contact.id)
    // One group per message id, in the order of first appearance; for example, links with ids 5,
    // 5, 9 give the groups [5, 5] and [9]. groupBy never makes an empty group, which the first()
    // calls further down rely on.
    val grouped = links.value.groupBy { it.id }.values.toList()

    Box(Modifier.fillMaxSize().background(bg)) {
        Column(Modifier.fillMaxSize()) {
            TopBarCard(contact.name, onBack)
            // Three fixed columns: media cells take one column each, and every other item uses
            // PeerProfileFullSpan to fill a whole line.
            LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                item(span = PeerProfileFullSpan) {
                    Column(Modifier.fillMaxWidth().padding(vertical = 18.dp, horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Avatar(contact.name, contact.initials, contact.color, contact.avatar, size = 96.dp)
                        Spacer(Modifier.height(10.dp))
                        // A tap anywhere on the handle row copies the username through
                        // CopyUsernameAction.
                        Row(
                            Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = CopyUsernameAction(ctx, username))
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("@$username", color = emerald, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            Icon(Icons.Filled.ContentCopy, "Copy username", Modifier.padding(start = 6.dp).size(14.dp), tint = textMuted)
                        }
                        Text(presenceText(p?.online ?: contact.online, p?.lastSeen ?: contact.lastSeen), color = textMuted, fontSize = 13.sp)
                        // A bio appears only once presence has loaded and carries one; the Contact
                        // has no fallback for it.
                        p?.bio?.let {
                            Spacer(Modifier.height(10.dp))
                            Text(it, color = textPrimary, fontSize = 14.sp, textAlign = TextAlign.Center)
                        }
                    }
                }
                item(span = PeerProfileFullSpan) {
                    Column {
                        CardGroup {
                            ListRow(Icons.Filled.Forum, Accent.green, "Message", onClick = onMessage, chevron = true)
                            ListRow(Icons.Filled.Call, Accent.blue, "Voice call", onClick = CallFalseAction(onCall))
                            ListRow(Icons.Filled.Videocam, Accent.violet, "Video call", onClick = CallTrueAction(onCall), last = true)
                        }
                        Spacer(Modifier.height(12.dp))
                        CardGroup {
                            // Icon, title and subtitle all flip on muted, which prefers the live
                            // presence value over the Contact's.
                            ListRow(
                                if (muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, Accent.amber,
                                if (muted) "Unmute" else "Mute", if (muted) "Notifications are off" else "Notifications are on",
                                onClick = MuteToggleAction(scope, ctx, contact, muted, presence),
                            )
                            // The subtitle is "Same as all chats" when the chat has no wallpaper
                            // of its own, the style's name when the id matches one of
                            // Wallpapers.STYLES, and "Your photo" for any other id.
                            ListRow(
                                Icons.Filled.Wallpaper, Accent.teal, "Wallpaper",
                                ownWallpaper?.let { w -> Wallpapers.STYLES.firstOrNull { it.id == w }?.name ?: "Your photo" } ?: "Same as all chats",
                                onClick = { pickWallpaper.value = true }, chevron = true,
                            )
                            ListRow(
                                Icons.Filled.VerifiedUser, Accent.green, "Safety code",
                                code.value ?: "Shows once you have written to each other",
                            )
                            // Shown only when checkCodeChanged reported a change. OK first
                            // acknowledges it through E2e.ackCodeChanged and then hides the row
                            // locally without checking again.
                            if (codeChanged.value) ListRow(
                                Icons.Filled.Warning, Accent.rose, "Safety code changed",
                                "${contact.name}'s key is new: compare the code again",
                                trailing = {
                                    TextButton(onClick = { E2e.ackCodeChanged(ctx, contact.id); codeChanged.value = false }) { Text("OK") }
                                },
                            )
                            ListRow(Icons.Filled.DeleteSweep, Accent.rose, "Clear chat", onClick = { confirmClear.value = true }, last = true)
                        }
                        if (error.value.isNotEmpty()) Text(error.value, Modifier.padding(horizontal = 26.dp, vertical = 8.dp), color = danger, fontSize = 13.sp)
                    }
                }
                item(span = PeerProfileFullSpan) {
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for ((id, label) in SHARED_TABS) {
                            // The selected chip gets a translucent emerald background and emerald
                            // text; the others get the plain surface colour.
                            val on = tab.value == id
                            Text(
                                label,
                                Modifier.clip(RoundedCornerShape(16.dp)).background(if (on) emerald.copy(alpha = 0.18f) else surface)
                                    .clickable { tab.value = id }.padding(horizontal = 14.dp, vertical = 6.dp),
                                color = if (on) emerald else textMuted, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
                when {
                    // Order matters: the links tabs are tested first because they read links, not
                    // shared. The empty check on shared comes before the kind checks, so an empty
                    // voice tab shows the empty text instead of an empty list.
                    tab.value == "links" && grouped.isEmpty() -> item(span = PeerProfileFullSpan) { Empty("No links shared yet") }
                    tab.value == "links" -> {
                        // The same grouped list is passed twice.
                        val row = ListCardGroupItem(grouped, grouped, onShowInChat)
                        // The key is "l" followed by the message id the group shares; each group
                        // has at least one link, so first() cannot throw here.
                        items(grouped.size, key = { "l" + grouped[it].first().id }, span = { PeerProfileFullSpan(this) }) { i -> row(this, i) }
                    }
                    shared.value.isEmpty() -> {
                        // The helper receives the tab state itself rather than its current value.
                        val empty = EmptyTabContent(tab)
                        item(span = PeerProfileFullSpan) { empty(this) }
                    }
                    // Voice, music and files are full-width list rows; media and GIFs fall through
                    // to the else branch as square cells.
                    tab.value in listOf("voice", "music", "files") -> {
                        val list = shared.value
                        val row = ListCardItem(list, list, MessageWhoLabel(contact), tab, onShowInChat)
                        items(list.size, key = { list[it].id }, span = { PeerProfileFullSpan(this) }) { i -> row(this, i) }
                    }
                    else -> {
                        val list = shared.value
                        val cell = ItemContent(list, viewer)
                        // Without a span, each cell takes one column, so the cells fill three per
                        // line.
                        items(list.size, key = { list[it].id }) { i -> cell(this, i) }
                    }
                }
            }
        }
        // Drawn after the grid inside the same Box, so the viewer covers the screen; it gets the
        // whole shared list along with the message that was tapped, and closing it clears the
        // viewer state.
        viewer.value?.let { m -> MediaViewer(m, shared.value) { viewer.value = null } }
        if (confirmClear.value) {
            // Composed after the BackHandler at the top of the screen, so while the dialog is open
            // back closes the dialog instead of leaving the screen.
            BackHandler(onBack = dismissConfirmClear(confirmClear))
            // A dimmed scrim; tapping it closes the dialog, with no ripple because the indication
            // is null.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
                    .clickable(remember { MutableInteractionSource() }, null, onClick = dismissConfirmClear(confirmClear)),
                contentAlignment = Alignment.Center,
            ) {
                Column(Modifier.padding(24.dp).clip(RoundedCornerShape(22.dp)).background(surface).padding(18.dp)) {
                    Text("Clear the chat with ${contact.name}?", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text("Its messages leave this phone and your other ones.", Modifier.padding(top = 6.dp), color = textMuted, fontSize = 14.sp)
                    Row(Modifier.align(Alignment.End)) {
                        TextButton(onClick = dismissConfirmClear(confirmClear)) { Text("Cancel") }
                        // Hands the screen's onBack and error state to the clear action.
                        TextButton(onClick = clearChatClick(scope, confirmClear, ctx, contact, onBack, error)) { Text("Clear", color = danger) }
                    }
                }
            }
        }
    }
}

/** One card of a list split over grid lines: rounded at the top on the [first] line and at the
 *  bottom on the [last]. */
@Composable
fun ListCard(first: Boolean, last: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Only the first line of a list gets rounded top corners and only the last gets rounded bottom
    // corners; a list with a single entry gets both. Lines in between stay square, so stacked
    // lines read as one card.
    val shape = RoundedCornerShape(
        topStart = if (first) 20.dp else 0.dp, topEnd = if (first) 20.dp else 0.dp,
        bottomStart = if (last) 20.dp else 0.dp, bottomEnd = if (last) 20.dp else 0.dp,
    )
    // Padding is applied before the clip and background, so the card sits 12dp in from each side
    // with its colour inside that margin.
    Column(Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(shape).background(surface), content = content)
}

/** The links of one message; a tap shows the message. */
@Composable
fun LinkListRow(links: List<SharedLink>, onClick: () -> Unit) {
    // Needs a non-empty list, because first() throws on an empty one. The context, sender and day
    // come from the first link, since every link in a group shares one message.
    val first = links.first()
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp)) {
        TileIcon(Icons.Filled.Link, Accent.blue, size = 44.dp)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            for (l in links) Text(l.url, color = emerald, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (first.context.isNotBlank()) Text(first.context, color = textPrimary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text((if (first.mine) "You · " else "") + dayLabel(first.createdAt), color = textMuted, fontSize = 12.sp)
        }
    }
}

/** A photo or video of the shared grid: its thumbnail once the file is here. */
@Composable
fun MediaCell(m: Message, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on m.media, so a cell reused for other media starts again with no thumbnail.
    val thumb = remember(m.media) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(m.media) {
        // Only photos with a file get a thumbnail, decoded with sampling at size 256 off the main
        // thread. Videos keep the plain background, and a failed decode leaves it null.
        if (m.kind == "photo" && m.media != null) thumb.value = try {
            withContext(Dispatchers.IO) { decodeSampled(Api.mediaFile(ctx, m.media), 256)?.asImageBitmap() }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            null
        }
    }
    Box(
        Modifier.padding(1.dp).aspectRatio(1f).background(surface).clickable(onClick = onClick)
            .semantics { contentDescription = if (m.kind == "video") "Video" else "Photo" },
        contentAlignment = Alignment.Center,
    ) {
        thumb.value?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // A play icon is drawn over video cells, which get no thumbnail.
        if (m.kind == "video") Icon(Icons.Filled.PlayCircle, null, Modifier.size(32.dp), tint = Color.White)
    }
}

/** Opens [m] in the viewer. */
class MediaClick(private val m: Message, private val viewer: MutableState<Message?>) : () -> Unit {
    /**
     * Setting viewer is enough to open it, because PeerProfile shows MediaViewer whenever viewer
     * holds a message.
     */
    override fun invoke() {
        viewer.value = m
    }
}

/** What a tab with nothing in it says. */
@Composable
fun Empty(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 36.dp, horizontal = 24.dp), color = textMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
}
