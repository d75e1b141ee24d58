/*
 * Shows a full-screen list of send targets and hands the tapped ids to the caller. On first
 * composition it reads the contacts from Api with network = false and puts a Saved Messages
 * target, built from my own id, ahead of them. The picked list is shared by the list items, the
 * button label and the send click. The send button stays disabled while picked is empty.
 */
package com.example.leoncommunity.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk

/** The Saved Messages row of a picker; [ForwardPicker] hands my own id on in its place. */
const val SAVED_PEER_ID = -1L

/** Picks the chats to send something to (a forward, or what another app shared): Saved Messages
 *  first, then the chats; [onPick] gets the chosen ids in the order they were tapped. */
@Composable
fun ForwardPicker(previewCount: Int, onDismiss: () -> Unit, onPick: (List<Long>) -> Unit) {
    val ctx = LocalContext.current
    val me = remember { Api.myId(ctx) }
    val targets = remember { mutableStateOf<List<Target>>(emptyList()) }
    val picked = remember { mutableStateOf<List<Long>>(emptyList()) }
    LaunchedEffect(Unit) {
        // A failed contact read leaves just the Saved Messages row instead of an error.
        val chats = try { Api.contacts(ctx, network = false) } catch (_: Exception) { emptyList() }
        val saved = Target(me, "Saved Messages", "", null, "", "#0EA5E9", saved = true)
        // Contacts with my own id are filtered out, so Saved Messages is the only row for me.
        // distinctBy then keeps the first entry of any repeated id, so Saved Messages stays on
        // top.
        targets.value = (listOf(saved) + chats.filter { it.id != me }.map {
            // An empty username gives an empty subtitle; otherwise the username gets an "@" in
            // front, e.g. "ann" becomes "@ann".
            Target(it.id, it.name, if (it.username.isEmpty()) "" else "@" + it.username, it.avatar, it.initials, it.color, false)
        }).distinctBy(TargetIdSelector)
    }
    // System back dismisses the picker, the same as the top bar's back arrow.
    BackHandler(onBack = onDismiss)
    Column(Modifier.fillMaxSize().background(bg)) {
        // The count shows only when more than one item is sent, e.g. 3 gives "Send 3 items to…".
        TopBarCard(if (previewCount > 1) "Send $previewCount items to…" else "Send to…", onDismiss)
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) { ForwardPickerItems(targets.value, picked)(this) }
        // Before onPick, any SAVED_PEER_ID in the picked ids is replaced by my own id, keeping the
        // tap order.
        Button(
            onClick = ForwardPickerSendClick({ ids -> onPick(ids.map { if (it == SAVED_PEER_ID) me else it }) }, picked),
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
            enabled = picked.value.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = emerald, contentColor = emeraldInk),
        ) { ForwardPickerButtonLabel(picked)(this) }
    }
}
