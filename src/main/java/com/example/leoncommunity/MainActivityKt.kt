@file:JvmName("MainActivityKt")

package com.example.leoncommunity

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.CallInfo
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.e2e.E2e
import com.example.leoncommunity.live.AppState
import com.example.leoncommunity.live.LivePoller
import com.example.leoncommunity.live.LiveSocket
import com.example.leoncommunity.live.Push
import com.example.leoncommunity.ui.Accent
import com.example.leoncommunity.ui.AuthScreen
import com.example.leoncommunity.ui.ChatItem
import com.example.leoncommunity.ui.ChatKey
import com.example.leoncommunity.ui.CommunityDrawer
import com.example.leoncommunity.ui.FeedbackScreen
import com.example.leoncommunity.ui.GuestCallPage
import com.example.leoncommunity.ui.ItemContentTypeAt
import com.example.leoncommunity.ui.ItemKeyAt
import com.example.leoncommunity.ui.OpenPlayingChat
import com.example.leoncommunity.ui.PeerProfile
import com.example.leoncommunity.ui.PlayerBar
import com.example.leoncommunity.ui.SearchScreen
import com.example.leoncommunity.ui.SecureSetup
import com.example.leoncommunity.ui.ServerResiduePage
import com.example.leoncommunity.ui.SharePicker
import com.example.leoncommunity.ui.ThreadScreen
import com.example.leoncommunity.ui.TileIcon
import com.example.leoncommunity.ui.UpdateDialog
import com.example.leoncommunity.ui.VoiceLabPage
import com.example.leoncommunity.ui.VideoLabPage
import com.example.leoncommunity.ui.muteChats
import com.example.leoncommunity.ui.pinChats
import com.example.leoncommunity.ui.rememberUpdateController
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val onNotifPermissionResult: (Boolean) -> Unit = {}

// ---------------- helpers ----------------

private suspend fun callInfo(ctx: Context, contact: Contact, video: Boolean): CallInfo =
    Api.startCall(ctx, contact.id, video)

/**
 * Push registration is removed first, then Api.logout runs with the same context.
 */
private fun logout(ctx: Context) {
    Push.unregister(ctx)
    Api.logout(ctx)
}

// ---------------- what the handlers call ----------------

/** Opens chat [c] (at [jump] when given): the peer profile closes, and the chat's notices leave
 *  the tray. */
internal fun open(
    ctx: Context,
    peerProfile: MutableState<Contact?>,
    openContact: MutableState<Contact?>,
    jumpTo: MutableState<Long?>,
    c: Contact,
    jump: Long? = null,
) {
    peerProfile.value = null
    jumpTo.value = jump
    openContact.value = c
    NotificationHelper.cancel(ctx, c.id)
}

/** Calls [p]: the server opens the room (callInfo), then the call screen starts (StartCall). */
internal fun call(scope: CoroutineScope, ctx: Context, p: Contact, video: Boolean) {
    scope.launch {
        try {
            val info = callInfo(ctx, p, video)
            StartCall(ctx)(p, video, info.code, info.ice)
        } catch (e: Exception) {
            Toast.makeText(ctx, e.message ?: "Couldn't start the call", Toast.LENGTH_LONG).show()
        }
    }
}

/** The chat with myself: from the chats list when it is there, else a fresh one. Null while my
 *  own id is not known (the profile has not loaded yet). */
internal fun savedMessages(
    ctx: Context,
    contacts: MutableState<List<Contact>?>,
    myName: MutableState<String>,
    myAvatar: MutableState<String>,
): Contact? {
    val me = Api.myId(ctx)
    if (me <= 0) return null
    contacts.value?.firstOrNull { it.id == me }?.let { return it }
    val name = myName.value.ifEmpty { "Me" }
    return Contact(
        id = me, name = name, username = "", avatar = myAvatar.value.ifEmpty { null },
        initials = name.split(' ').mapNotNull { it.firstOrNull()?.uppercase() }.take(2).joinToString(""),
        color = "#0EA5E9", null, null, null, null, null, null, 0, saved = true,
    )
}

/** Loads my profile (and with it my id) for the drawer header; kept in [uiPrefs] for the next
 *  start. A failure leaves what is shown. */
internal fun loadMe(
    scope: CoroutineScope,
    ctx: Context,
    uiPrefs: SharedPreferences,
    myName: MutableState<String>,
    myAvatar: MutableState<String>,
) {
    scope.launch {
        try {
            val p = Api.profile(ctx)
            myName.value = p.name
            myAvatar.value = p.avatar ?: ""
            uiPrefs.edit().putString("my_name", p.name).putString("my_avatar", p.avatar ?: "").apply()
        } catch (_: Exception) {
        }
    }
}

// ---------------- the app ----------------

/** How often the chats list asks the server while the app is on screen. */
private const val POLL_MS = 5_000L

/** The app's root: sign-in until signed in, then the encryption step, then the main screen. */
@Composable
fun LeonApp() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var signedIn by remember { mutableStateOf(Api.isLoggedIn(ctx)) }
    // A device approved earlier shows the chats at once; the main screen checks it again.
    var ready by remember { mutableStateOf(E2e.readyLocally(ctx)) }
    val signOut: () -> Unit = {
        scope.launch {
            withContext(Dispatchers.IO) {
                logout(ctx)
                LivePoller.reset(ctx)
                ctx.getSharedPreferences("leon_community_ui", Context.MODE_PRIVATE).edit()
                    .remove("my_name").remove("my_avatar").apply()
            }
            LiveSocket.stop()
            ready = false
            signedIn = false
        }
    }
    when {
        !signedIn -> AuthScreen(onLoggedIn = { signedIn = true })
        !ready -> SecureSetup(onReady = { ready = true }, onLogout = signOut)
        else -> MainScreen(onLogout = signOut, onUnready = { ready = false })
    }
}

/** The chats list with the drawer, and the screens opened from it. */
@Composable
private fun MainScreen(onLogout: () -> Unit, onUnready: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiPrefs = remember { ctx.getSharedPreferences("leon_community_ui", Context.MODE_PRIVATE) }
    val contacts = remember { mutableStateOf<List<Contact>?>(null) }
    val myName = remember { mutableStateOf(uiPrefs.getString("my_name", null) ?: Api.myName(ctx) ?: "") }
    val myAvatar = remember { mutableStateOf(uiPrefs.getString("my_avatar", null) ?: "") }
    val peerProfile = remember { mutableStateOf<Contact?>(null) }
    val openContact = remember { mutableStateOf<Contact?>(null) }
    val jumpTo = remember { mutableStateOf<Long?>(null) }
    val refresh = remember { mutableStateOf(0) }
    val selection = remember { mutableStateOf<List<Long>>(emptyList()) }
    val showSearch = remember { mutableStateOf(false) }
    val showMyProfile = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }
    val showResidue = remember { mutableStateOf(false) }
    val feedbackUnread = remember { mutableStateOf(0) }
    val showGuestCall = remember { mutableStateOf(false) }
    val showVoiceLab = remember { mutableStateOf(false) }
    val showVideoLab = remember { mutableStateOf(false) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val updates = rememberUpdateController()
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onNotifPermissionResult)
    val openPicked = remember { OpenContactPicked(ctx, peerProfile, openContact, jumpTo) }

    // Start-up: my profile for the drawer, push, the notification permission, a quiet update
    // check; then this device's state (it may have been removed from another phone) and its keys.
    LaunchedEffect(Unit) {
        loadMe(scope, ctx, uiPrefs, myName, myAvatar)
        Push.init(ctx)
        LiveSocket.start(ctx)
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        updates.check(true)
        try {
            if (withContext(Dispatchers.IO) { StatusFetch(ctx)(this) } != E2e.Status.READY) { onUnready(); return@LaunchedEffect }
            withContext(Dispatchers.IO) { MaintainSuspend(ctx)(this) }
        } catch (_: Exception) {
        }
    }
    // LivePoller ticks while the app is on screen (notifications, incoming calls, the list); a
    // refresh starts a tick at once.
    LaunchedEffect(refresh.value) {
        while (true) {
            if (AppState.visible) try {
                contacts.value = withContext(Dispatchers.IO) { LivePoller.tick(ctx, active = true) }
            } catch (_: Exception) {
            }
            delay(POLL_MS)
        }
    }
    // A message that left this phone makes the list stale.
    LaunchedEffect(Unit) { LiveSocket.events.collect(ContactsPoller(ctx, contacts)) }
    LaunchedEffect(openContact.value) { AppState.openThreadId = openContact.value?.id }
    // A chat asked for by a notification or the player opens once the list has it.
    val pending = MainActivity.pendingOpenContactId
    LaunchedEffect(pending, contacts.value) {
        val c = contacts.value?.firstOrNull { it.id == pending } ?: return@LaunchedEffect
        MainActivity.pendingOpenContactId = null
        val jump = MainActivity.pendingOpenMessageId.also { MainActivity.pendingOpenMessageId = null }
        if (jump != null) OpenWithJump(ctx, peerProfile, openContact, jumpTo)(c, jump) else openPicked(c)
    }
    BackHandler(enabled = drawerState.isOpen) { scope.launch(block = CloseDrawerBlock(drawerState)) }
    // The Feedback row's badge: the team's answers not read yet, asked for each time the drawer opens.
    LaunchedEffect(drawerState.isOpen) {
        if (drawerState.isOpen) try { feedbackUnread.value = Api.feedbackUnread(ctx).count } catch (_: Exception) {}
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            CommunityDrawer(
                updates = updates,
                feedbackUnread = feedbackUnread.value,
                myName = myName.value.ifEmpty { null },
                myAvatar = myAvatar.value.ifEmpty { null },
                onProfile = OpenMyProfile(scope, drawerState, showMyProfile),
                onSaved = OpenSavedChat(scope, drawerState, ctx, contacts, myName, myAvatar, peerProfile, openContact, jumpTo, uiPrefs),
                onSettings = OpenSettings(scope, drawerState, showSettings),
                onFeedback = OpenFeedback(scope, drawerState, showFeedback),
                onResidue = OpenResidue(scope, drawerState, showResidue),
                onGuestCall = { scope.launch(block = CloseDrawerBlock(drawerState)); showGuestCall.value = true },
                onVoiceLab = { scope.launch(block = CloseDrawerBlock(drawerState)); showVoiceLab.value = true },
                onVideoLab = { scope.launch(block = CloseDrawerBlock(drawerState)); showVideoLab.value = true },
                onLogout = { scope.launch { CloseDrawerBlock(drawerState)(this); onLogout() } },
            )
        },
    ) {
        ChatsList(
            contacts.value, selection,
            onMenu = OpenDrawerLaunch(scope, drawerState),
            onSearch = ShowSearch(showSearch),
            onOpen = openPicked,
            onPinMute = { pin, target ->
                val chosen = contacts.value.orEmpty().filter { it.id in selection.value }
                scope.launch {
                    try { if (pin) pinChats(chosen, ctx, target) else muteChats(chosen, ctx, target) } catch (e: Exception) {
                        Toast.makeText(ctx, e.message ?: "Couldn't update the chats", Toast.LENGTH_LONG).show()
                    }
                    selection.value = emptyList()
                    IncrementRefresh(refresh)()
                }
            },
        )
    }
    UpdateDialog(updates)

    // The screens over the list, the topmost first.
    val peer = peerProfile.value
    val chat = openContact.value
    when {
        peer != null -> PeerProfile(peer, onBack = ClearPeerProfile(peerProfile),
            onMessage = OpenIfNotCurrent(peer, peerProfile, openContact, ctx, jumpTo), onCall = CallChoice(peer, scope, ctx),
            onShowInChat = JumpToTime(peer, peerProfile, openContact, ctx, jumpTo))
        chat != null -> OpenChat(chat, jumpTo.value, onBack = ClearOpenAndRefresh(openContact, jumpTo, refresh),
            onProfile = { SetPeerProfile(peerProfile)(chat) }, onCall = CallChoice(chat, scope, ctx), onOpenChat = openPicked)
        showSearch.value -> SearchScreen(onBack = { showSearch.value = false },
            onPick = SearchUserPicked(showSearch, contacts, ctx, peerProfile, openContact, jumpTo))
        showMyProfile.value -> com.example.leoncommunity.ui.ProfileScreen(onBack = { showMyProfile.value = false },
            onSaved = { loadMe(scope, ctx, uiPrefs, myName, myAvatar) })
        showSettings.value -> com.example.leoncommunity.ui.SettingsScreen(onBack = { showSettings.value = false })
        showFeedback.value -> FeedbackScreen(onBack = { showFeedback.value = false })
        showResidue.value -> ServerResiduePage(onBack = { showResidue.value = false })
        showGuestCall.value -> GuestCallPage(onBack = { showGuestCall.value = false })
        showVoiceLab.value -> VoiceLabPage(onBack = { showVoiceLab.value = false })
        showVideoLab.value -> VideoLabPage(onBack = { showVideoLab.value = false })
    }
    // What another app shared: the chat it goes to opens once picked.
    SharePicker(PendingOpenSetter)
}

/** The chats list: its top bar (or the bar of the chats selected by a long press, to pin or mute
 *  them together), the chats, and the new-chat button. */
@Composable
private fun ChatsList(
    contacts: List<Contact>?,
    selection: MutableState<List<Long>>,
    onMenu: () -> Unit,
    onSearch: () -> Unit,
    onOpen: (Contact) -> Unit,
    onPinMute: (pin: Boolean, target: Boolean) -> Unit,
) {
    BackHandler(enabled = selection.value.isNotEmpty()) { selection.value = emptyList() }
    Box(Modifier.fillMaxSize().background(bg)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.statusBarsPadding().fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                val chosen = contacts.orEmpty().filter { it.id in selection.value }
                if (chosen.isEmpty()) {
                    IconButton(onClick = onMenu) { Icon(Icons.Filled.Menu, "Menu", tint = textPrimary) }
                    Text("Leon Community", Modifier.weight(1f), color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, "Search", tint = textPrimary) }
                } else {
                    // All chosen pinned (muted) → the action unpins (unmutes) them.
                    val pin = !chosen.all { it.pinned }
                    val mute = !chosen.all { it.muted }
                    IconButton(onClick = { selection.value = emptyList() }) { Icon(Icons.Filled.Close, "Cancel selection", tint = textPrimary) }
                    Text("${chosen.size} selected", Modifier.weight(1f), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = { onPinMute(true, pin) }) { Icon(Icons.Filled.PushPin, if (pin) "Pin" else "Unpin", tint = textPrimary) }
                    IconButton(onClick = { onPinMute(false, mute) }) {
                        Icon(if (mute) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, if (mute) "Mute" else "Unmute", tint = textPrimary)
                    }
                }
            }
            // A voice message that goes on playing after its chat closed: a tap opens that chat.
            PlayerBar(OpenPlayingChat(contacts.orEmpty(), onOpen))
            when {
                contacts == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = emerald) }
                contacts.isEmpty() -> Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    TileIcon(Icons.Filled.Forum, Accent.teal, size = 64.dp)
                    Spacer(Modifier.height(14.dp))
                    Text("No chats yet", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text("Find someone on Leon Community and say hello. Every chat is end-to-end encrypted.",
                        color = textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onSearch) { Text("Find people") }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(contacts.size, key = ItemKeyAt(ChatKey, contacts), contentType = ItemContentTypeAt({ "chat" }, contacts)) { i ->
                        ChatItem(i, contacts, selection, onOpen)
                    }
                }
            }
        }
        FloatingActionButton(onClick = onSearch, Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(20.dp),
            containerColor = emerald, contentColor = emeraldInk) { Icon(Icons.Filled.Edit, "New chat") }
    }
}

/** The open chat (shown at [jumpTo] when given): ThreadScreen, with its header, messages and
 *  composer; [onOpenChat] opens another chat from it. */
@Composable
private fun OpenChat(
    c: Contact, jumpTo: Long?, onBack: () -> Unit, onProfile: () -> Unit, onCall: (Boolean) -> Unit,
    onOpenChat: (Contact) -> Unit,
) {
    val ctx = LocalContext.current
    key(c.id) { ThreadScreen(c, onBack, onProfile, onCall, onOpenChat, StartCall(ctx), jumpTo) }
}
