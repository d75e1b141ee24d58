/*
 * Shows one chat: its header, pinned messages, the message list and the composer, with the menus,
 * pickers and overlays over them. All screen state is created in ThreadScreen with remember and
 * passed to the child composables and plain helpers that read or change it. A polling loop fetches
 * the thread by cursor and folds each page into messages through merge, which skips ids in
 * locallyDeleted. rowsNow turns messages and pending uploads into rows, newest first, for a
 * reversed LazyColumn. Send, edit, react, pin, delete and forward each launch on the screen's
 * scope, call Api, and fold the returned message back in, putting failures into error, which
 * clears itself after 4 s.
 */
@file:JvmName("ThreadScreenKt")

package com.example.leoncommunity.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shortcut
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.IceServer
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.MessageHit
import com.example.leoncommunity.data.PinnedRef
import com.example.leoncommunity.data.Presence
import com.example.leoncommunity.data.replyLabel
import com.example.leoncommunity.data.retryOnNetwork
import com.example.leoncommunity.data.userMessage
import com.example.leoncommunity.live.AppState
import com.example.leoncommunity.live.LiveSocket
import com.example.leoncommunity.live.PeerStatusLine
import com.example.leoncommunity.live.Typing
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** How often an open chat asks for what changed (a change made on this phone asks at once). */
private const val THREAD_POLL_MS = 1_500L

/**
 * The open chat with [contact]: its header (presence or typing, search, calls), the pinned
 * messages, the messages (older pages load on the way up), the composer with reply, quote and
 * edit, and what the message menu opens (reactions, forward, delete). [jumpTo] is a message to
 * show once the chat has loaded.
 */
@Composable
fun ThreadScreen(
    contact: Contact,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onCall: (Boolean) -> Unit,
    onOpenChat: (Contact) -> Unit,
    onEnterCall: (Contact, Boolean, String, List<IceServer>) -> Unit,
    jumpTo: Long? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // A saved chat is either flagged so or is the chat with my own id. It drops the avatar, calls,
    // profile link, typing signal and the option to delete for the peer.
    val saved = contact.saved || contact.id == Api.myId(ctx)
    val messages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val presence = remember { mutableStateOf<Presence?>(null) }
    val pins = remember { mutableStateOf<List<PinnedRef>>(emptyList()) }
    // Which pin PinnedBar shows. It is reset to 0 when pins shrink below it and after any pin
    // change.
    val pinIndex = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val loadingOlder = remember { mutableStateOf(false) }
    // A plain set, not Compose state: changing it redraws nothing, and it takes effect the next
    // time messages is written through merge or a filter.
    val locallyDeleted = remember { HashSet<Long>() }
    val draft = remember { mutableStateOf(TextFieldValue("")) }
    val replyTo = remember { mutableStateOf<Message?>(null) }
    val quote = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<Message?>(null) }
    val quoteFor = remember { mutableStateOf<Message?>(null) }
    val menuFor = remember { mutableStateOf<Long?>(null) }
    val menuClosedAt = remember { mutableStateOf(0L) }
    val pickerFor = remember { mutableStateOf<Long?>(null) }
    val selection = remember { mutableStateOf<List<Long>>(emptyList()) }
    val forwardIds = remember { mutableStateOf<List<Long>>(emptyList()) }
    val deleteAsk = remember { mutableStateOf<List<Message>?>(null) }
    // Keyed on the pending delete question, so each new question starts with "also delete for
    // them" unchecked.
    val forBoth = remember(deleteAsk.value) { mutableStateOf(false) }
    val highlight = remember { mutableStateOf<Long?>(null) }
    val searchOpen = remember { mutableStateOf(false) }
    val searchQ = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf<List<MessageHit>>(emptyList()) }
    val hitIndex = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val viewer = remember { mutableStateOf<Message?>(null) }
    val callBusy = remember { mutableStateOf(false) }
    val emojiOpen = remember { mutableStateOf(false) }
    val attachOpen = remember { mutableStateOf(false) }
    val cameraOpen = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Derived so the rows are rebuilt only when state read inside changes, not on every
    // recomposition of the screen.
    val rowsNow = remember { derivedStateOf { threadRows(messages.value, Uploads.of(contact.id)) } }
    // A (Long) -> Unit handed to the search bar, pinned bar, reactions button and rows, and
    // applied with let once the chat loads.
    val jumpToMessage = JumpToMessage(scope, listState, ctx, messages, hasMore, contact, loadingOlder, locallyDeleted, rowsNow, highlight)
    // A sent message joins the list at once instead of waiting for the next poll.
    val onSent: (Message) -> Unit = { m -> messages.value = merge(messages.value, listOf(m), locallyDeleted) }

    // The thread, then what changed since, while the chat is open; opened for a message, it
    // shows that message once loaded.
    LaunchedEffect(contact.id) {
        // Cursor 0 asks for the whole thread; each page returns the cursor from which the next
        // request asks only for what changed.
        var cursor = 0L
        while (true) {
            try {
                val page = Api.thread(ctx, contact.id, cursor, active = AppState.visible)
                // The first page replaces the list, minus what was deleted here; later pages are
                // merged into it.
                messages.value = if (cursor == 0L) page.messages.filter { it.id !in locallyDeleted }
                else merge(messages.value, page.messages, locallyDeleted)
                // hasMore comes only from the first page; pages of changes leave it as loadOlder
                // last set it.
                if (cursor == 0L) hasMore.value = page.hasMore
                cursor = page.cursor
                pins.value = page.pinned
                page.peer?.let { presence.value = it }
                // The jump runs once, after the first successful load, when the target may already
                // be among the rows.
                if (!loaded.value) {
                    loaded.value = true
                    jumpTo?.let(jumpToMessage)
                }
            } catch (e: Exception) {
                // A failed fetch is dropped and retried after the wait. Cancellation is rethrown
                // so that leaving the chat ends the loop.
                if (e is CancellationException) throw e
            }
            // Waits up to 1.5 s, or less when LiveSocket signals this contact; the timeout's null
            // result is ignored.
            withTimeoutOrNull(THREAD_POLL_MS) { LiveSocket.events.first { it == contact.id } }
        }
    }
    // Older pages as the list nears its oldest row.
    LaunchedEffect(contact.id) {
        // With reverseLayout, index 0 is the newest row, so the highest visible index counts
        // toward the oldest. With 40 rows, index 35 is near (35 ≥ 35). An empty list counts as
        // near too, but loadOlder then returns at once.
        snapshotFlow { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= rowsNow.value.size - 5 }
            .collect { near -> if (near && hasMore.value && !loadingOlder.value) loadOlder(ctx, contact, messages, hasMore, loadingOlder, locallyDeleted) }
    }
    // A row that comes in at the newest end (sent, uploading or received) is brought into view while
    // the list shows that end; scrolled up to older messages, the list keeps its place.
    LaunchedEffect(contact.id) {
        // The key of the newest row at the last check. The first emission only records it, so
        // opening the chat does not scroll.
        var newest: Any? = null
        snapshotFlow { rowsNow.value.firstOrNull()?.let(MessageKeyMapper) }.collect { key ->
            if (newest != null && key != newest && listState.layoutInfo.visibleItemsInfo.firstOrNull()?.key == newest) scrollToTop(listState)
            newest = key
        }
    }
    // In-thread search: the hits of the query, newest first; the first one is shown.
    LaunchedEffect(searchOpen.value, searchQ.value) {
        // Closing search clears the hits, so the counter starts empty next time.
        if (!searchOpen.value) { hits.value = emptyList(); return@LaunchedEffect }
        // Each change of the query restarts the effect and cancels this delay, so only a query
        // left alone for 250 ms is searched.
        delay(250)
        // A failed search shows the error and leaves no hits.
        hits.value = try { Api.searchMessages(ctx, searchQ.value, contact.id) } catch (e: Exception) {
            if (e is CancellationException) throw e
            error.value = e.userMessage("Couldn't search")
            emptyList()
        }
        hitIndex.value = 0
        // Hits are newest first, so the newest match is shown first.
        hits.value.firstOrNull()?.let { jumpToMessage(it.id) }
    }
    // Each new error restarts the 4 s timer; clearing to null stops it.
    LaunchedEffect(error.value) { if (error.value != null) { delay(4000); error.value = null } }
    // Keyed on the count. After an unpin, an index past the end goes back to the first pin.
    LaunchedEffect(pins.value.size) { if (pinIndex.value >= pins.value.size) pinIndex.value = 0 }

    val anyCompose = editing.value != null || replyTo.value != null
    // The plain Back first: the last enabled handler is the one called.
    BackHandler(onBack = onBack)
    // Each later handler wins while enabled: an open emoji panel closes before search, search
    // before selection, and selection before reply or edit.
    BackHandler(enabled = anyCompose) { ReplyBarCancelAction(editing, draft, replyTo, quote)() }
    BackHandler(enabled = selection.value.isNotEmpty()) { selection.value = emptyList() }
    BackHandler(enabled = searchOpen.value) { searchOpen.value = false; searchQ.value = "" }
    BackHandler(enabled = emojiOpen.value) { emojiOpen.value = false }

    // Forwarding takes the whole screen; the chat keeps its state underneath.
    if (forwardIds.value.isNotEmpty()) {
        ForwardPicker(
            previewCount = forwardIds.value.size,
            onDismiss = { forwardIds.value = emptyList() },
            onPick = { targets -> forward(scope, ctx, forwardIds.value, targets, selection, error); forwardIds.value = emptyList() },
        )
        // The rest of the screen is not composed while picking. The effects above stay in
        // composition, so polling goes on.
        return
    }
    // Shared files go through the same upload as attachments, and shared text is sent as a plain
    // message.
    ShareConsumer(
        contact.id,
        onSend = { o -> threadScreenUpload(ctx, contact, o, onSent, error) },
        onText = { t -> sendText(scope, ctx, contact, t, null, null, messages, locallyDeleted, error) },
    )

    Box(Modifier.fillMaxSize().background(bg)) {
        ChatWallpaper(contact.id)
        Column(Modifier.fillMaxSize().imePadding()) {
            // The selection bar takes precedence over search, and search over the normal header.
            when {
                selection.value.isNotEmpty() -> SelectionBar(selection, messages, ctx, forwardIds, deleteAsk)
                searchOpen.value -> SearchBar(searchOpen, searchQ, hits.value, hitIndex, jumpToMessage)
                else -> ThreadHeader(contact, saved, presence.value, onBack, onProfile, onCall) { searchOpen.value = true }
            }
            PlayerBar()
            // getOrNull covers the composition before 784 resets an index that is out of range.
            pins.value.getOrNull(pinIndex.value)?.let { cur ->
                PinnedBar(cur, pinIndex.value, pins.value.size, onClick = {
                    jumpToMessage(cur.id)
                    pinIndex.value = (pinIndex.value + 1) % pins.value.size
                }, onUnpin = PinToggleAction(cur, scope, messages, ctx, locallyDeleted, pins, pinIndex, error))
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val rows = rowsNow.value
                // The spinner shows until the first page arrives; the empty text shows only after
                // a load that found nothing.
                if (!loaded.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = emerald)
                else if (rows.isEmpty()) Text(
                    if (saved) "Notes and files for yourself" else "No messages here yet",
                    Modifier.align(Alignment.Center), color = textMuted, fontSize = 14.sp,
                )
                // The rows are newest first, and reverseLayout draws index 0 at the bottom, so the
                // newest message sits above the composer.
                LazyColumn(Modifier.fillMaxSize(), state = listState, reverseLayout = true) {
                    val item = ThreadScreenItemContent(
                        rows, contact, saved, menuFor, menuClosedAt, viewer, onOpenChat, messages.value.size, ctx, onSent,
                        selection, highlight, searchOpen, searchQ, keyboard, replyTo, quote, editing, scope, messages,
                        locallyDeleted, pickerFor, quoteFor, draft, pins, pinIndex, error, forwardIds, deleteAsk, listState,
                        hasMore, loadingOlder, rowsNow, callBusy, onEnterCall,
                    )
                    // The key helper's type is unchecked, so its result is cast to the (Int) ->
                    // Any that items expects.
                    @Suppress("UNCHECKED_CAST")
                    items(
                        rows.size,
                        key = ThreadScreenItemKey({ MessageKeyMapper(it as Row) }, rows) as (Int) -> Any,
                        contentType = ThreadScreenItemContentType({ it!!::class.simpleName }, rows),
                    ) { i -> item(this, i) }
                    // Added after every row, so it appears at the top, at the oldest end, while a
                    // page loads.
                    if (loadingOlder.value) item(key = "older") {
                        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(22.dp), color = emerald, strokeWidth = 2.dp)
                        }
                    }
                }
                // Offered once the newest row is more than two rows out of view.
                if (listState.firstVisibleItemIndex > 2) IconButton(
                    onClick = { scope.launch { scrollToTop(listState) } },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp).clip(CircleShape).background(surface),
                ) { Icon(Icons.Filled.KeyboardArrowDown, "Scroll to the newest", tint = textPrimary) }
                UnseenReactionsButton(contact.id, Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 64.dp), listState, jumpToMessage)
                error.value?.let {
                    Text(
                        it, Modifier.align(Alignment.BottomCenter).padding(12.dp).clip(RoundedCornerShape(12.dp))
                            .background(danger).padding(horizontal = 14.dp, vertical = 8.dp),
                        color = Color.White, fontSize = 13.sp,
                    )
                }
            }
            // The trailing lambda is the send or save of the draft.
            Composer(contact, saved, draft, replyTo, quote, editing, emojiOpen, { attachOpen.value = true }, onSent, messages) {
                send(scope, ctx, contact, draft, replyTo, quote, editing, messages, locallyDeleted, error)
            }
        }
        // Each of these overlays is composed after the column, so it draws over it.
        quoteFor.value?.let { m -> QuotePicker(m, quoteFor, replyTo, quote, editing) }
        pickerFor.value?.let { id ->
            Overlay({ pickerFor.value = null }) {
                EmojiPanel(ReactionPickedAction(id, messages, scope, ctx, locallyDeleted, pickerFor))
            }
        }
        deleteAsk.value?.let { list -> DeleteConfirm(list, contact, saved, deleteAsk, forBoth, locallyDeleted, scope, messages, pins, selection, ctx, error) }
        // Screen capture uploads go through the same path as attachments and shared files.
        val screenCam = rememberScreenCam(contact.id, contact.name) { o -> threadScreenUpload(ctx, contact, o, onSent, error) }
        if (attachOpen.value) AttachSheet(contact, { attachOpen.value = false }, { cameraOpen.value = true }, screenCam) { o -> threadScreenUpload(ctx, contact, o, onSent, error) }
        if (cameraOpen.value) InAppCamera({ cameraOpen.value = false }) { o -> threadScreenUpload(ctx, contact, o, onSent, error) }
        // The floating player comes back to the viewer only in the chat its video is from.
        pipReturn.value?.takeIf { (m) -> messages.value.any { it.id == m.id } }?.let { (m, _, _) -> LaunchedEffect(m) { viewer.value = m } }
        // The viewer pages through the chat's photos and videos. Closing it also drops the
        // floating player's way back.
        viewer.value?.let { m -> MediaViewer(m, messages.value.filter { it.kind == "photo" || it.kind == "video" }) { viewer.value = null; pipReturn.value = null } }
        // VoiceQueue receives the current message list along with this chat's name and id.
        VoiceQueue(messages.value, contact.name, contact.id)
    }
}

/** The header: back, who the chat is with and their presence (or that they type), search and calls. */
@Composable
private fun ThreadHeader(
    contact: Contact, saved: Boolean, presence: Presence?, onBack: () -> Unit, onProfile: () -> Unit,
    onCall: (Boolean) -> Unit, onSearch: () -> Unit,
) {
    BarRow {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary) }
        if (!saved) Avatar(contact.name, contact.initials, contact.color, contact.avatar, 38.dp)
        // Tapping the name opens the profile, except in Saved Messages.
        Column(Modifier.weight(1f).padding(start = 10.dp).clickable(enabled = !saved, onClick = onProfile)) {
            Text(if (saved) "Saved Messages" else contact.name, color = textPrimary, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (saved) Text("Notes and files for yourself", color = textMuted, fontSize = 12.sp)
            else PeerStatusLine(contact.id, presenceText(presence?.online ?: contact.online, presence?.lastSeen ?: contact.lastSeen), textMuted)
        }
        IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, "Search in chat", tint = textPrimary) }
        if (!saved) {
            // onCall's flag is true for video and false for voice.
            IconButton(onClick = { onCall(false) }) { Icon(Icons.Filled.Call, "Voice call", tint = textPrimary) }
            IconButton(onClick = { onCall(true) }) { Icon(Icons.Filled.Videocam, "Video call", tint = textPrimary) }
            IconButton(onClick = onProfile) { Icon(Icons.Filled.Info, "Profile", tint = textPrimary) }
        }
    }
}

/** The header while messages are selected: how many, and what can be done with them together. */
@Composable
private fun SelectionBar(
    selection: MutableState<List<Long>>, messages: MutableState<List<Message>>, ctx: Context,
    forwardIds: MutableState<List<Long>>, deleteAsk: MutableState<List<Message>?>,
) {
    // The chosen messages come from the loaded list, so an id not loaded is counted in the title
    // but not acted on.
    val chosen = messages.value.filter { it.id in selection.value }
    BarRow {
        IconButton(onClick = { selection.value = emptyList() }) { Icon(Icons.Filled.Close, "Cancel selection", tint = textPrimary) }
        Text("${selection.value.size} selected", Modifier.weight(1f), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Copying ends the selection, even when nothing had text and nothing was copied.
        IconButton(onClick = { copyText(ctx, chosen); selection.value = emptyList() }) { Icon(Icons.Filled.ContentCopy, "Copy selected", tint = textPrimary) }
        // Only messages still there and not call entries are forwarded. When none remain,
        // forwardIds stays empty and the picker does not open.
        IconButton(onClick = { forwardIds.value = chosen.filter { !it.deleted && !it.kind.startsWith("call_") }.map { it.id } }) {
            Icon(Icons.Filled.Shortcut, "Forward selected", tint = textPrimary)
        }
        // The confirm dialog receives all chosen messages, deleted ones included.
        IconButton(onClick = { deleteAsk.value = chosen }) { Icon(Icons.Filled.Delete, "Delete selected", tint = textPrimary) }
    }
}

/** The header while searching this chat: the query, which hit is shown, and the way to the others. */
@Composable
private fun SearchBar(
    searchOpen: MutableState<Boolean>, searchQ: MutableState<String>, hits: List<MessageHit>,
    hitIndex: MutableState<Int>, jump: (Long) -> Unit,
) {
    BarRow {
        IconButton(onClick = { searchOpen.value = false; searchQ.value = "" }) { Icon(Icons.Filled.Close, "Close search", tint = textPrimary) }
        TextField(
            searchQ.value, QueryChangeHandler(searchQ), Modifier.weight(1f), singleLine = true,
            placeholder = { Text("Search in chat", color = textMuted) },
            colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent),
        )
        // The counter shows which hit is on screen, for example "2 of 5", or "No results" for a
        // non-blank query with no hits.
        if (searchQ.value.isNotBlank()) Text(
            if (hits.isEmpty()) "No results" else "${hitIndex.value + 1} of ${hits.size}", color = textMuted, fontSize = 13.sp,
        )
        // Hits are newest first: "up" goes to an older one.
        IconButton(onClick = { if (hitIndex.value < hits.size - 1) { hitIndex.value++; jump(hits[hitIndex.value].id) } }) {
            Icon(Icons.Filled.KeyboardArrowUp, "Older result", tint = textPrimary)
        }
        // Moving to a newer hit lowers the index; at 0, the newest hit, the button does nothing.
        IconButton(onClick = { if (hitIndex.value > 0) { hitIndex.value--; jump(hits[hitIndex.value].id) } }) {
            Icon(Icons.Filled.KeyboardArrowDown, "Newer result", tint = textPrimary)
        }
    }
}

/**
 * The rounded header surface shared by the normal, selection and search bars. It is padded below
 * the status bar, since it sits at the top.
 */
@Composable
private fun BarRow(content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Row(
        Modifier.statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(22.dp)).background(surface).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, content = content,
    )
}

/** The pinned message shown (of [count]); a tap shows it in the thread and moves on to the next. */
@Composable
private fun PinnedBar(cur: PinnedRef, index: Int, count: Int, onClick: () -> Unit, onUnpin: () -> Unit) {
    Row(
        Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(surface)
            .clickable(onClick = onClick).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.PushPin, null, Modifier.size(16.dp), tint = emerald)
        Column(Modifier.weight(1f).padding(start = 10.dp, top = 6.dp, bottom = 6.dp)) {
            // The counter appears only when there is more than one pin.
            Text(if (count > 1) "Pinned message ${index + 1} of $count" else "Pinned message", color = emerald,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(cur.text, color = textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onUnpin) { Icon(Icons.Filled.Close, "Unpin", tint = textMuted) }
    }
}

/** The composer: the reply/quote/edit bar, emoji, the text and send. */
@Composable
private fun Composer(
    contact: Contact, saved: Boolean, draft: MutableState<TextFieldValue>, replyTo: MutableState<Message?>,
    quote: MutableState<String?>, editing: MutableState<Message?>, emojiOpen: MutableState<Boolean>, onAttach: () -> Unit,
    onSent: (Message) -> Unit, messages: State<List<Message>>, onSend: () -> Unit,
) {
    val ctx = LocalContext.current
    // One Recording per composer, kept across recompositions, so a recording survives the composer
    // redrawing.
    val recording = remember { Recording(ctx) }
    // Held to the ear, the phone plays the peer's newest voice message on the earpiece.
    val latestIncomingVoice = remember { derivedStateOf { messages.value.lastOrNull { !it.mine && it.kind == "voice" && it.media != null } } }
    // Derived so the sensor listener can read whether a recording is running without the composer
    // reading rec for it.
    val recordingNow = remember { derivedStateOf { recording.rec.value != null } }
    val scope = rememberCoroutineScope()
    // Keyed on the contact, so the sensors are registered again for a different chat and released
    // when the composer leaves.
    DisposableEffect(contact.id) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The proximity screen-off wake lock exists only where the device supports it; elsewhere
        // the listener gets null.
        val wake = if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
            pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "LeonCommunity:voice-ear") else null
        val listener = SensorListener(Ref.ObjectRef<FloatArray>().apply { element = FloatArray(3) }, Ref.BooleanRef(), scope, wake,
            recordingNow, latestIncomingVoice, ctx, contact)
        // Each sensor that the device has is registered at normal rate; a missing one is skipped.
        for (type in intArrayOf(Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER))
            sm.getDefaultSensor(type)?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL) }
        // The effect's onDispose is SensorDisposable, built from the manager, the listener and the
        // wake lock.
        SensorDisposable(sm, listener, wake)
    }
    // While editing, the bar shows the edited message, even when a reply is also set.
    val barMsg = editing.value ?: replyTo.value
    Column(Modifier.fillMaxWidth().background(surface).navigationBarsPadding()) {
        AnimatedVisibility(barMsg != null) { ReplyBarContent(barMsg, editing, draft, replyTo, quote, contact) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { emojiOpen.value = !emojiOpen.value }) {
                Icon(if (emojiOpen.value) Icons.Filled.Keyboard else Icons.Filled.EmojiEmotions,
                    if (emojiOpen.value) "Keyboard" else "Emoji", tint = textMuted)
            }
            // Attachments cannot be added while editing a message.
            if (editing.value == null) IconButton(onClick = onAttach) { Icon(Icons.Filled.AttachFile, "Attach", tint = textMuted) }
            // While recording, the recording bar takes the text field's place.
            if (recording.rec.value != null) RecordingBar(recording, Modifier.weight(1f).heightIn(min = 56.dp)) else
            TextField(
                draft.value,
                { v ->
                    // Typing is told to the peer when the text grows, "stop" once it is emptied.
                    if (!saved && v.text != draft.value.text) Typing.send(ctx, contact.id, if (v.text.isEmpty()) "stop" else "typing")
                    // The new value replaces the draft after the typing signal has compared it
                    // with the old text.
                    draft.value = v
                },
                Modifier.weight(1f).heightIn(max = 160.dp),
                placeholder = { Text("Message", color = textMuted) },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            // The record button shows only for an empty draft outside editing. Editing with blank
            // text shows a disabled Save button instead.
            if (draft.value.text.isBlank() && editing.value == null) RecordButton(recording, contact, replyTo, quote, onSent) else
            IconButton(
                onClick = onSend, enabled = draft.value.text.isNotBlank(),
                modifier = Modifier.padding(end = 4.dp).clip(CircleShape).background(if (draft.value.text.isNotBlank()) emerald else Color.Transparent),
            ) { Icon(Icons.AutoMirrored.Filled.Send, if (editing.value != null) "Save" else "Send", tint = if (draft.value.text.isNotBlank()) emeraldInk else textMuted) }
        }
        // A picked emoji goes into the draft through DraftInsertCallback.
        if (emojiOpen.value) EmojiPanel(DraftInsertCallback(draft))
    }
}

/** Picks the part of [m] to quote: select it in the box, or quote it all. */
@Composable
private fun QuotePicker(
    m: Message, quoteFor: MutableState<Message?>, replyTo: MutableState<Message?>, quote: MutableState<String?>,
    editing: MutableState<Message?>,
) {
    val text = m.body.orEmpty()
    // Starts with the whole text selected, so Quote at once quotes it all. Keyed on the message,
    // so each message starts fresh.
    val value = remember(m.id) { mutableStateOf(TextFieldValue(text, TextRange(0, text.length))) }
    Overlay({ quoteFor.value = null }) {
        Column(Modifier.padding(16.dp)) {
            Text("Select the part to quote", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            TextField(value.value, QuoteFieldChange(text, value), Modifier.fillMaxWidth().padding(vertical = 10.dp))
            Row(Modifier.align(Alignment.End)) {
                TextButton(onClick = { quoteFor.value = null }) { Text("Cancel") }
                // Quoting turns into a reply to m with the chosen text, ends any edit, and closes
                // the picker.
                TextButton(onClick = QuoteSelectionAction(text, { q ->
                    replyTo.value = m; quote.value = q; editing.value = null; quoteFor.value = null
                }, value)) { Text("Quote") }
            }
        }
    }
}

/** Asks before deleting [list]; in a chat with someone it can go for them too. */
@Composable
private fun DeleteConfirm(
    list: List<Message>, contact: Contact, saved: Boolean, deleteAsk: MutableState<List<Message>?>,
    forBoth: MutableState<Boolean>, locallyDeleted: HashSet<Long>, scope: CoroutineScope,
    messages: MutableState<List<Message>>, pins: MutableState<List<PinnedRef>>, selection: MutableState<List<Long>>,
    ctx: Context, error: MutableState<String?>,
) {
    // A tap on the dim, or Back, cancels just as the Cancel button does.
    Overlay(DeleteAskDismissAction(deleteAsk)) {
        Column(Modifier.padding(16.dp)) {
            Text(if (list.size > 1) "Delete ${list.size} messages?" else "Delete message?", color = textPrimary,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Only what is still there on both sides and not a note to myself can go for the peer.
            if (!saved && list.any { !it.deleted }) Row(
                Modifier.padding(top = 8.dp).clickable(onClick = ToggleForBothAction(forBoth)), verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(forBoth.value, ForBothChangedAction(forBoth))
                Text("Also delete for ${contact.name}", color = textPrimary, fontSize = 14.sp)
            }
            Row(Modifier.align(Alignment.End)) {
                TextButton(onClick = DeleteAskDismissAction(deleteAsk)) { Text("Cancel") }
                // DeleteConfirmAction receives the list, the for-both choice and every state a
                // delete changes.
                TextButton(onClick = DeleteConfirmAction(list, saved, deleteAsk, forBoth, locallyDeleted, scope, messages, pins, selection, ctx, error)) {
                    Text("Delete", color = danger)
                }
            }
        }
    }
}

/** A card at the bottom over a dimmed chat; a tap on the dim closes it. */
@Composable
private fun Overlay(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Composed after the screen's own handlers, so while an overlay is shown Back closes it first.
    BackHandler(onBack = onDismiss)
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // An empty tap detector takes the card's taps, so they do not reach the dim's dismiss
        // behind it.
        Box(
            Modifier.fillMaxWidth().navigationBarsPadding().clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(surface).pointerInput(Unit) { detectTapGestures() },
        ) { content() }
    }
}

// ---------------- the list ----------------

/** The thread's rows, newest first (the list grows upwards): messages with a day label above
 *  each day, an album's photos and videos as one row, then what is still uploading. */
internal fun threadRows(msgs: List<Message>, pending: List<PendingUpload>): List<Row> {
    // Built oldest first and reversed at the end. The input must be oldest first, as merge sorts
    // it.
    val out = ArrayList<Row>()
    // The day key of the last label added; the first message always differs and gets a label.
    var day = ""
    var i = 0
    while (i < msgs.size) {
        val m = msgs[i]
        val key = dayKey(m.at)
        // A day label goes before each day's first message, so after reversal it sits above that
        // day.
        if (key != day) { out += Row.Day(key, dayLabel(m.at)); day = key }
        var j = i + 1
        // An album takes only adjacent photos and videos with the same group. A text in the same
        // group starts a row of its own.
        if (m.group != null && m.kind in ALBUM_KINDS) while (j < msgs.size && msgs[j].group == m.group && msgs[j].kind in ALBUM_KINDS) j++
        val last = msgs[j - 1]
        val prev = msgs.getOrNull(i - 1)
        val next = msgs.getOrNull(j)
        // above and below join bubbles of the same sender on the same day. For an album, below
        // looks at the message after its last item.
        out += Row.Msg(
            m,
            above = prev != null && prev.mine == m.mine && dayKey(prev.at) == key,
            below = next != null && next.mine == last.mine && dayKey(next.at) == dayKey(last.at),
            album = if (j - i > 1) msgs.subList(i, j).toList() else null,
        )
        // Skipping to j moves past every message folded into the album.
        i = j
    }
    // Uploads without a group each get a unique key from their local id, so they stay single rows.
    // groupBy keeps the order in which groups first appear.
    for ((_, group) in pending.groupBy { it.group ?: "p${it.localId}" }) {
        out += if (group.size > 1) Row.PendingAlbum(group) else Row.Pending(group[0])
    }
    // asReversed gives a reversed view of the list, which the LazyColumn reads newest first.
    return out.asReversed()
}

private val ALBUM_KINDS = setOf("photo", "video")

/** [old] with [fresh] laid over it by id, without what was deleted (there or here), oldest first. */
private fun merge(old: List<Message>, fresh: List<Message>, gone: Set<Long>): List<Message> {
    // With nothing new, the old list is returned as is.
    if (fresh.isEmpty()) return old
    val byId = LinkedHashMap<Long, Message>()
    for (m in old) byId[m.id] = m
    // A message that arrives marked deleted is dropped; any other replaces the one with the same
    // id or is added.
    for (m in fresh) if (m.deleted) byId.remove(m.id) else byId[m.id] = m
    // The result is sorted by ascending id, which the thread treats as oldest first. For example,
    // ids 7, 3, 5 come out as 3, 5, 7.
    return byId.values.filter { it.id !in gone }.sortedBy { it.id }
}

/** Loads the page before the oldest message shown; false when nothing more came. */
private suspend fun loadOlder(
    ctx: Context, contact: Contact, messages: MutableState<List<Message>>, hasMore: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>, locallyDeleted: HashSet<Long>,
): Boolean {
    // With no messages there is nothing to page back from, so no request is made.
    val before = messages.value.firstOrNull()?.id ?: return false
    loadingOlder.value = true
    return try {
        val page = Api.older(ctx, contact.id, before)
        hasMore.value = page.hasMore
        messages.value = merge(messages.value, page.messages, locallyDeleted)
        // Returns whether the page brought any messages; jump stops paging when it did not.
        page.messages.isNotEmpty()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        false
    } finally {
        // Resets in finally, so a failed or cancelled load does not leave the spinner on.
        loadingOlder.value = false
    }
}

/** Shows message [id] in the thread — loading older pages until it is there — and marks it. */
internal fun jump(
    scope: CoroutineScope, listState: LazyListState, ctx: Context, messages: MutableState<List<Message>>,
    hasMore: MutableState<Boolean>, contact: Contact, loadingOlder: MutableState<Boolean>, locallyDeleted: HashSet<Long>,
    rowsNow: State<List<Row>>, highlight: MutableState<Long?>, id: Long,
) {
    scope.launch {
        // A target inside an album is found at the album's row.
        fun index() = rowsNow.value.indexOfFirst { r -> r is Row.Msg && (r.m.id == id || r.album?.any { it.id == id } == true) }
        // Pages older history until the target is among the rows, there is no more, or a page
        // comes back empty.
        while (index() < 0 && hasMore.value && messages.value.isNotEmpty()) {
            if (!loadOlder(ctx, contact, messages, hasMore, loadingOlder, locallyDeleted)) break
        }
        val at = index()
        // A target that never loaded is ignored.
        if (at < 0) return@launch
        listState.animateScrollToItem(at)
        highlight.value = id
        // The mark stays 2 s. A later jump that set another id keeps its own mark, since only this
        // id is cleared.
        delay(2000)
        if (highlight.value == id) highlight.value = null
    }
}

// ---------------- the composer ----------------

internal fun getDraft(draftState: MutableState<TextFieldValue>): TextFieldValue = draftState.value
internal fun setDraft(draftState: MutableState<TextFieldValue>, v: TextFieldValue) { draftState.value = v }
internal fun getEditing(editingState: MutableState<Message?>): Message? = editingState.value
internal fun setEditing(editingState: MutableState<Message?>, m: Message?) { editingState.value = m }

/** Ends a reply or quote (the draft stays). */
internal fun clearCompose(replyTo: MutableState<Message?>, quote: MutableState<String?>) {
    // Both are cleared together; a quote without its reply is not kept.
    replyTo.value = null
    quote.value = null
}

/** How the bar over the composer names a message's sender. */
internal fun threadScreenSenderName(contact: Contact, mine: Boolean): String = if (mine) "You" else contact.name

/** Sends the draft — or saves it as the edit of the message being edited. Blank text is not sent. */
private fun send(
    scope: CoroutineScope, ctx: Context, contact: Contact, draft: MutableState<TextFieldValue>,
    replyTo: MutableState<Message?>, quote: MutableState<String?>, editing: MutableState<Message?>,
    messages: MutableState<List<Message>>, locallyDeleted: HashSet<Long>, error: MutableState<String?>,
) {
    // Reads the text before anything is cleared; a blank draft is neither sent nor saved as an
    // edit.
    val text = getDraft(draft).text
    if (text.isBlank()) return
    val edited = getEditing(editing)
    // The field empties at once. A failed send or edit does not put the text back; the error bar
    // reports it.
    setDraft(draft, TextFieldValue(""))
    // Ends the peer's typing indicator, except in Saved Messages.
    if (!contact.saved) Typing.send(ctx, contact.id, "stop")
    if (edited != null) {
        // Editing ends before the request, so the composer returns to normal while the edit is
        // saved.
        setEditing(editing, null)
        scope.launch {
            try {
                val m = Api.edit(ctx, edited.id, text)
                messages.value = merge(messages.value, listOf(m), locallyDeleted)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error.value = e.userMessage("Couldn't save the edit")
            }
        }
        return
    }
    // The reply and quote are captured before clearCompose empties them for the next message.
    val reply = replyTo.value?.id
    val q = quote.value
    clearCompose(replyTo, quote)
    sendText(scope, ctx, contact, text, reply, q, messages, locallyDeleted, error)
}

private fun sendText(
    scope: CoroutineScope, ctx: Context, contact: Contact, text: String, reply: Long?, q: String?,
    messages: MutableState<List<Message>>, locallyDeleted: HashSet<Long>, error: MutableState<String?>,
) {
    scope.launch {
        try {
            val m = Api.send(ctx, contact.id, text, reply, q)
            // The server's copy of the message is merged in. An id deleted here meanwhile is
            // dropped by merge.
            messages.value = merge(messages.value, listOf(m), locallyDeleted)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error.value = e.userMessage("Couldn't send")
        }
    }
}

// ---------------- what the message menu does ----------------

internal fun messageById(messagesState: MutableState<List<Message>>, id: Long): Message? =
    messagesState.value.firstOrNull { it.id == id }

internal fun getPins(pinsState: MutableState<List<PinnedRef>>): List<PinnedRef> = pinsState.value
internal fun setPins(pinsState: MutableState<List<PinnedRef>>, pins: List<PinnedRef>) { pinsState.value = pins }
internal fun setError(errorState: MutableState<String?>, e: String?) { errorState.value = e }

/** Adds [ids] to the selection, or takes them out when all are in already. */
internal fun toggleSelection(ids: List<Long>, selection: MutableState<List<Long>>) {
    // Removes ids only when all are already selected; otherwise it adds the missing ones. For
    // example, [1, 2] with [2, 3] gives [1, 2, 3], while [1, 2] with [1, 2] gives [].
    selection.value = if (selection.value.containsAll(ids)) selection.value - ids.toSet() else selection.value + ids.filter { it !in selection.value }
}

/** Copies the text of [list], one message a line, oldest first. */
internal fun copyText(context: Context, list: List<Message>) {
    // Messages without text, or with blank text, are skipped.
    val text = list.sortedBy { it.id }.mapNotNull { it.body?.takeIf { b -> b.isNotBlank() } }.joinToString("\n")
    // With nothing to copy, the clipboard is left alone and no toast shows.
    if (text.isEmpty()) return
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", text))
    Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
}

/** Replaces [m] in the list (unless it was deleted here meanwhile). */
private fun replace(messages: MutableState<List<Message>>, locallyDeleted: HashSet<Long>, m: Message) {
    // Only replaces a message already in the list; a message not there is not added.
    if (m.id !in locallyDeleted) messages.value = messages.value.map { if (it.id == m.id) m else it }
}

/** Reacts to [target] with [emoji]; the same emoji again takes the reaction back. */
internal fun threadScreenReact(
    scope: CoroutineScope, messages: MutableState<List<Message>>, ctx: Context, locallyDeleted: HashSet<Long>,
    target: Message, emoji: String,
) {
    scope.launch {
        try {
            // The server returns the message with its reactions, which replaces the one shown.
            replace(messages, locallyDeleted, Api.react(ctx, target.id, emoji))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Toast.makeText(ctx, e.userMessage("Couldn't react"), Toast.LENGTH_SHORT).show()
        }
    }
}

/** Pins [m] for both sides, or unpins it. */
internal fun togglePin(
    scope: CoroutineScope, ctx: Context, messages: MutableState<List<Message>>, locallyDeleted: HashSet<Long>,
    pins: MutableState<List<PinnedRef>>, pinIndex: MutableState<Int>, error: MutableState<String?>, m: Message,
) {
    scope.launch {
        try {
            // Asks for the opposite of what m shows, so a stale m may ask for what is already set.
            val now = Api.pinMessage(ctx, m.id, !m.pinned)
            replace(messages, locallyDeleted, now)
            val rest = getPins(pins).filter { it.id != now.id }
            // A newly pinned message goes first and the index returns to 0, so the bar shows it.
            // An unpinned one is just removed.
            setPins(pins, if (now.pinned) listOf(PinnedRef(now.id, replyLabel(now.kind, now.body, now.fileName, now.durationMs))) + rest else rest)
            pinIndex.value = 0
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setError(error, e.userMessage("Something went wrong"))
        }
    }
}

/** Deletes [list] here (and for the peer when [everyone]); they leave the thread at once. */
internal fun threadScreenDoDelete(
    locallyDeleted: HashSet<Long>, scope: CoroutineScope, messages: MutableState<List<Message>>,
    pins: MutableState<List<PinnedRef>>, selection: MutableState<List<Long>>, ctx: Context,
    error: MutableState<String?>, list: List<Message>, everyone: Boolean,
) {
    // The ids go into locallyDeleted before the list changes, so neither a poll nor a reply in
    // flight can bring them back.
    val ids = list.map { it.id }.toSet()
    locallyDeleted += ids
    // They leave the thread, the pins and the selection before the server is asked, and are not
    // restored if a request fails.
    messages.value = messages.value.filter { it.id !in ids }
    setPins(pins, getPins(pins).filter { it.id !in ids })
    selection.value = emptyList()
    scope.launch {
        // Each message has its own try, so one failure does not stop the rest; the last failure is
        // the one shown.
        for (m in list) try {
            // A message already deleted for both can only leave this phone.
            Api.delete(ctx, m.id, everyone && !m.deleted)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setError(error, e.userMessage("Couldn't delete"))
        }
    }
}

/** Forwards [ids] to the chats [to]; what lands in this chat shows here. */
private fun forward(
    scope: CoroutineScope, ctx: Context, ids: List<Long>, to: List<Long>, selection: MutableState<List<Long>>,
    error: MutableState<String?>,
) {
    // With no target chats nothing happens, and the selection stays.
    if (to.isEmpty()) return
    selection.value = emptyList()
    scope.launch {
        try {
            // What lands in this chat comes with the next poll, as soon as it has left.
            for (id in ids.sorted()) Api.forward(ctx, id, to)
            Toast.makeText(ctx, if (to.size > 1) "Forwarded to ${to.size} chats" else "Forwarded", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setError(error, e.userMessage("Couldn't forward"))
        }
    }
}

/** Joins the live call [callId] of this chat. */
internal fun joinCall(
    scope: CoroutineScope, callBusy: MutableState<Boolean>, onEnterCall: (Contact, Boolean, String, List<IceServer>) -> Unit,
    contact: Contact, context: Context, error: MutableState<String?>, callId: String, video: Boolean,
) {
    // A join already in progress makes another tap do nothing until it finishes.
    if (callBusy.value) return
    callBusy.value = true
    scope.launch {
        try {
            val ice = retryOnNetwork { Api.iceServers(context) }
            onEnterCall(contact, video, callId, ice)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            setError(error, e.userMessage("Couldn't join the call"))
        } finally {
            // The flag is released in finally, after success, failure or cancellation alike.
            callBusy.value = false
        }
    }
}

/** Saves the attachment of [m] to the gallery (Pictures or Movies of "Leon Community"). */
internal suspend fun saveAttachment(context: Context, m: Message) = coroutineScope { SaveToGalleryAction(context, m)(this) }

/** Saves the attachment of [m] to Downloads/Leon Community. */
internal suspend fun downloadAttachment(context: Context, m: Message) = coroutineScope { SaveToDownloadsAction(context, m)(this) }
