package com.example.leoncommunity.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.PhonelinkSetup
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.e2e.E2e
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings → Linked devices: the phones of this account. A phone waiting to be linked shows up as
 * a link request with its link code ([LinkRequests]); any other phone than this one can be
 * unlinked, after a question.
 */
@Composable
fun DevicesSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every bump loads the list again (after an approval or an unlink).
    val reload = remember { mutableStateOf(0) }
    var devices by remember { mutableStateOf<List<E2e.MyDevice>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The phone to unlink, while the question is up.
    val ask = remember { mutableStateOf<E2e.MyDevice?>(null) }
    LaunchedEffect(reload.value) {
        try {
            devices = withContext(Dispatchers.IO, DevicesSectionLoader(ctx))
            error = null
        } catch (e: Exception) { error = e.message ?: "Couldn't load your devices." }
    }

    LinkRequests(reload, onLinked = { reload.value += 1 })
    CardGroup {
        val list = devices?.filter { it.me || it.approved }
        when {
            list == null -> Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                val err = error
                if (err != null) Text(err, color = danger, fontSize = 13.sp)
                else CircularProgressIndicator(color = emerald)
            }
            else -> list.forEachIndexed { i, d ->
                ListRow(
                    if (d.me) Icons.Filled.Smartphone else Icons.Filled.Devices,
                    if (d.me) Accent.green else Accent.teal,
                    d.name,
                    if (d.me) "This phone · code ${d.code}"
                    else "Linked · code ${d.code}",
                    last = i == list.lastIndex,
                    trailing = { DevicesSectionUnlinkButton(d, ask)() },
                )
            }
        }
    }
    ask.value?.let { d ->
        AlertDialog(
            onDismissRequest = DevicesSectionCancelAction(ask),
            title = { Text("Unlink ${d.name}?") },
            text = { Text("It signs out of your chats here and gets no new messages until it is linked again.") },
            confirmButton = { TextButton(onClick = DevicesSectionRemoveAction(scope, ask, ctx, d, reload)) { Text("Unlink phone") } },
            dismissButton = { TextButton(onClick = DevicesSectionCancelAction(ask)) { Text("Cancel") } },
            containerColor = surface,
        )
    }
}

/**
 * The phones that asked to join this account and wait for approval. Tapping one asks whether to
 * approve it, comparing its link code: approving links it and sends it the chat history
 * ([LinkRequestsApproveAndLink]); declining removes it. Loads again whenever [reload] changes.
 */
@Composable
fun LinkRequests(reload: MutableState<Int>, onLinked: (Long) -> Unit = LinkRequestsNoop) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var pending by remember { mutableStateOf(emptyList<E2e.MyDevice>()) }
    // The request being answered.
    val request = remember { mutableStateOf<E2e.MyDevice?>(null) }
    LaunchedEffect(reload.value) {
        pending = try { withContext(Dispatchers.IO, LinkRequestsLoader(ctx)).filter { !it.approved } } catch (_: Exception) { emptyList() }
    }
    if (pending.isEmpty()) return
    CardGroup {
        pending.forEachIndexed { i, d ->
            ListRow(Icons.Filled.PhonelinkSetup, Accent.amber, "Link request", "${d.name} · code ${d.code}",
                onClick = { request.value = d }, chevron = true, last = i == pending.lastIndex)
        }
    }
    Spacer(Modifier.height(10.dp))
    request.value?.let { d ->
        AlertDialog(
            onDismissRequest = { request.value = null },
            title = { Text("Link this phone?") },
            text = {
                Column {
                    Text("${d.name} asks to join your account. Approve it only if it shows this code:")
                    Spacer(Modifier.height(8.dp))
                    Text(d.code, color = emerald, fontSize = 20.sp, fontFamily = FontFamily.Monospace)
                    Spacer(Modifier.height(8.dp))
                    Text("It gets a copy of your chats.", color = textMuted, fontSize = 13.sp)
                }
            },
            confirmButton = { TextButton(onClick = LinkRequestsApproveAction(scope, request, onLinked, d, ctx)) { Text("Approve") } },
            dismissButton = {
                TextButton(onClick = {
                    request.value = null
                    scope.launch {
                        try { withContext(Dispatchers.IO, LinkRequestsRemove(ctx, d)) } catch (_: Exception) {}
                        reload.value += 1
                    }
                }) { Text("Decline") }
            },
            containerColor = surface,
        )
    }
}
