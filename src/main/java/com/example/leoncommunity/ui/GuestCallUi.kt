/*
 * Compose UI for calls with browser guests: a full-screen page that creates a one-off guest room
 * and opens CallActivity, a card to share or copy the join link, an in-call chat panel, a
 * short-lived toast for incoming chat lines, and a banner for admitting knocking guests. The page
 * keeps two remembered states, a busy flag and an error string, which guestCallPageStart reads and
 * writes from a coroutine. While the busy flag is set, the start tiles are disabled and a spinner
 * is shown. The other composables keep only local UI state; they draw the values passed in and
 * report taps through callbacks such as onSend, onOpen and onDecide.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DoorFront
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.leoncommunity.call.CallActivity
import com.example.leoncommunity.call.ChatLine
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Signal
import com.example.leoncommunity.data.userMessage
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Mint = "guest" accent (call + waiting-room admit). */
internal val GMint = Color(0xFF34D399)
/**
 * Amber accent for incoming activity in this file: the chat toast and the knock banner both use
 * it, while GMint marks the host's own controls.
 */
internal val GAmber = Color(0xFFFBBF24)

// ─── Start a guest call ──────────────────────────────────────────────────────

/** Mint a one-off guest room and drop into [CallActivity]; [busy] is true while a room is being
 *  minted, [error] holds the last failure (empty when none). */
internal fun guestCallPageStart(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, ctx: Context,
    onBack: () -> Unit, video: Boolean,
) {
    // A tap that arrives while a room is still being created is ignored, so repeated taps produce
    // one request instead of several rooms.
    if (busy.value) return
    // Both states are set before the coroutine starts, so the tiles are disabled and any old error
    // is cleared on the same frame as the tap.
    busy.value = true; error.value = ""
    scope.launch {
        try {
            // Only a link with code, ice, hostKey and url is used from here on; any exception
            // thrown here skips both the call start and onBack.
            val link = Api.guestCall(ctx, video)
            // There is no real contact for a browser guest, so CallActivity gets a placeholder
            // contact with id 0 and the label "Guest call".
            val stub = Contact(0L, "Guest call", "", null, "⇄", "#0F766E", null, null, null, null, null, null, 0)
            CallActivity.start(ctx, stub, video, link.code, link.ice, link.hostKey, link.url)
            // onBack runs only after CallActivity.start returns, so a failure to start leaves the
            // page open with its error shown.
            onBack() // close the page once the call is started
        } catch (e: Exception) {
            // The caught exception becomes the text the page shows under the tiles, with "Couldn't
            // make a link" passed to userMessage.
            error.value = e.userMessage("Couldn't make a link")
        }
        // This reset runs after both a success and a caught failure, so the tiles become tappable
        // again in either case.
        busy.value = false
    }
}

/** Full-screen dialog for calling someone without the app: mints a one-off guest
 *  room, then drops the host into [CallActivity]. */
@Composable
fun GuestCallPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while a room is being minted.
    val busy = remember { mutableStateOf(false) }
    // A message stays visible until the next start clears it.
    val error = remember { mutableStateOf("") }

    // Turning off the platform default width lets the dialog's content fill the whole screen
    // instead of a centred window.
    Dialog(onDismissRequest = onBack, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Scroll is applied before the bottom padding, so the 28 dp gap scrolls with the content
        // rather than staying fixed.
        Column(Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(bottom = 28.dp)) {
            TopBarCard("Call without the app", onBack, "A link anyone can open in a browser")
            Column(
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Brush.verticalGradient(listOf(Color(0xFF04140E), Color(0xFF020806))))
                    .border(1.dp, GMint.copy(alpha = 0.5f), RoundedCornerShape(22.dp))
                    .padding(16.dp),
            ) {
                Text("> CALL://GUEST", color = GMint, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, letterSpacing = 1.5.sp)
                Spacer(Modifier.height(8.dp))
                Text("Call someone who doesn't have Leon Community. They open your link in any browser — phone or computer — type a name and knock; you let them in.",
                    color = textPrimary, fontSize = 13.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(10.dp))
                Text("$ link valid 24 h · dies when you hang up · host-only admit", color = GMint.copy(alpha = 0.6f),
                    fontSize = 11.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
            }

            SectionTitle("Start")
            Row(Modifier.padding(horizontal = 12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each tile receives !busy as its enabled flag, so both tiles stop taking clicks
                // while a request is running.
                StartTile(Icons.Filled.Call, "Voice link", Modifier.weight(1f), !busy.value, GuestCallStartVoice(scope, busy, error, ctx, onBack))
                StartTile(Icons.Filled.Videocam, "Video link", Modifier.weight(1f), !busy.value, GuestCallStartVideo(scope, busy, error, ctx, onBack))
            }
            // The spinner row exists only while busy is true; it disappears on the same
            // recomposition that re-enables the tiles.
            if (busy.value) {
                Row(Modifier.padding(horizontal = 24.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = GMint, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("$ minting a one-off room…", color = GMint, fontSize = 12.sp,
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
                }
            }
            // An empty string means "no error", so the red text appears only after a failed start
            // and stays until the next start clears it.
            error.value.takeIf { it.isNotEmpty() }?.let { Text(it, Modifier.padding(horizontal = 24.dp, vertical = 10.dp), color = danger, fontSize = 12.sp) }

            SectionTitle("How it stays private")
            CardGroup {
                Text("The link opens a one-off room that ends with the call. Nobody gets in until you let them in.",
                    Modifier.padding(14.dp), color = textPrimary, fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
    }
}

/**
 * A square-ish tile for one start option; the enabled flag only blocks clicks, and the tile looks
 * the same whether enabled or not.
 */
@Composable
private fun StartTile(icon: ImageVector, label: String, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    // The clip comes before background and clickable, so both the fill and the press ripple follow
    // the rounded shape. The padding comes after clickable, so the whole padded tile is the tap
    // target.
    Column(
        modifier.clip(shape).background(surface)
            .border(1.dp, GMint.copy(alpha = 0.35f), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(48.dp).clip(CircleShape).background(GMint.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(24.dp), tint = GMint)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ─── Link share card ─────────────────────────────────────────────────────────

/** A terminal-style card showing the guest join link with Share + Copy. */
@Composable
fun GuestLinkCard(url: String, video: Boolean, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF04140E))
            .border(1.dp, GMint.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        // The join link is shown in two lines at most, with an ellipsis; Share and Copy always use
        // the full url, not the shortened text.
        Text("> invite --guest", color = GMint.copy(alpha = 0.8f), fontSize = 11.sp,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
        Spacer(Modifier.height(6.dp))
        Text(url, color = GMint, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Share hands the url and the call kind to shareLink, which opens the system share
            // sheet.
            LinkButton(Icons.Filled.Share, "Share", Modifier.weight(1f)) { shareLink(ctx, url, video) }
            LinkButton(Icons.Filled.ContentCopy, "Copy", Modifier.weight(1f)) {
                // Copy puts the url on the system clipboard as plain text labelled "Call link",
                // then confirms with a short toast.
                ctx.getSystemService(Context.CLIPBOARD_SERVICE).let { cb ->
                    (cb as android.content.ClipboardManager)
                        .setPrimaryClip(android.content.ClipData.newPlainText("Call link", url))
                    Toast.makeText(ctx, "Link copied", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/**
 * A compact pill button used by GuestLinkCard; unlike StartTile it has no enabled flag, so it
 * always takes clicks.
 */
@Composable
private fun LinkButton(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier.clip(RoundedCornerShape(12.dp)).background(GMint.copy(alpha = 0.14f))
            .clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = GMint, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = GMint, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Builds the share message and opens the system chooser. For example, video = false gives "Join my
 * voice call — open this in your browser, no app needed:" followed by a newline and the url.
 * FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an Activity.
 */
private fun shareLink(ctx: Context, url: String, video: Boolean) {
    val text = buildString {
        append("Join my ").append(if (video) "video" else "voice").append(" call — open this in your browser, no app needed:\n")
        append(url)
    }
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    ctx.startActivity(Intent.createChooser(send, "Send the call link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

// ─── P2P chat panel ──────────────────────────────────────────────────────────

/** Chat panel for a call: shows [lines] and hands each typed line to [onSend]. */
@Composable
fun GuestChatPanel(
    lines: List<ChatLine>,
    modifier: Modifier = Modifier,
    onSend: (String) -> Unit,
) {
    // The draft lives only in this composable; it is lost if the panel leaves the composition.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // The effect is keyed on the count, so it scrolls to the newest line whenever a line is added
    // or removed. A list swapped for a different one of the same size does not scroll. The empty
    // check avoids scrolling to lastIndex -1.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) listState.animateScrollToItem(lines.lastIndex) }

    // The height is capped at 340 dp. The list below uses weight(1f, fill = false), so it shrinks
    // to its content when short and gives up space when long, which keeps the input row visible.
    Column(
        modifier.fillMaxWidth().heightIn(max = 340.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xF2040A08))
            .border(1.dp, GMint.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("> chat --p2p", color = GMint, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Filled.Lock, null, tint = GMint.copy(alpha = 0.7f), modifier = Modifier.size(12.dp))
            Spacer(Modifier.width(4.dp))
            Text("not via the server · gone after the call", color = GMint.copy(alpha = 0.6f), fontSize = 9.sp,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
        }

        Spacer(Modifier.height(6.dp))
        LazyColumn(Modifier.weight(1f, fill = false), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A hint item stands in for the empty list, so the panel never collapses to just its
            // header and input row.
            if (lines.isEmpty()) item {
                Text("No messages yet — lines sent here travel only to the guest, over DTLS/SRTP, never via the server.",
                    color = Color(0xFFC9CCC9), fontSize = 12.sp, lineHeight = 17.sp)
            }
            // Items are addressed by index with no keys, so rows are matched by position when the
            // list changes.
            items(lines.size) { i ->
                val line = lines[i]
                // Lines marked mine are right-aligned on a brighter mint bubble; all others sit on
                // the left on a dark bubble.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (line.mine) Arrangement.End else Arrangement.Start) {
                    Column(
                        Modifier.clip(RoundedCornerShape(12.dp))
                            .background(if (line.mine) GMint.copy(alpha = 0.55f) else Color(0xFF0B1B12))
                            .border(1.dp, GMint.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        Text(line.name, color = GMint, fontSize = 10.sp,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
                        // Long messages are cut to four lines in the bubble; the full text stays
                        // in the ChatLine.
                        Text(line.text, color = Color.White, fontSize = 13.sp, lineHeight = 17.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is cut to its first 1000 characters on every change, so pasting 1500
            // characters leaves only 1000 in the draft.
            BasicTextField(
                value = draft, onValueChange = { draft = it.take(1000) },
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF111917)).padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 14.sp),
                cursorBrush = SolidColor(GMint),
                decorationBox = { inner ->
                    if (draft.isEmpty()) Text("Message your guest…", color = Color(0xFF5B6764), fontSize = 14.sp)
                    inner()
                },
            )
            Spacer(Modifier.width(8.dp))
            // Blank drafts cannot be sent: "   " gives canSend false and a faded button. A
            // non-blank draft is passed to onSend untrimmed, then cleared.
            val canSend = draft.isNotBlank()
            Box(
                Modifier.size(40.dp).clip(CircleShape)
                    .background(if (canSend) GMint else GMint.copy(alpha = 0.3f))
                    .clickable(enabled = canSend) { onSend(draft); draft = "" },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Send, "Send", tint = Color(0xFF04140E), modifier = Modifier.size(18.dp)) }
        }
    }
}

// ─── Chat toast ──────────────────────────────────────────────────────────────

/** Toast for an incoming chat line; hides itself after six seconds. Tap calls [onOpen]. */
@Composable
fun ChatToast(line: ChatLine, modifier: Modifier = Modifier, onOpen: () -> Unit) {
    // Keying on line.id resets shown to true whenever a new line arrives, even if the previous
    // toast had already hidden itself.
    var shown by remember(line.id) { mutableStateOf(true) }
    // The timer restarts for each new id: if a second line arrives 4 s into the first, the old
    // wait is cancelled and the new toast gets a full 6 s. Recomposing with the same id does not
    // restart it.
    LaunchedEffect(line.id) {
        delay(6_000)
        shown = false
    }
    // Once hidden, the composable draws nothing at all, so it takes no space and cannot be tapped.
    if (!shown) return
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xF2040A08))
            .border(1.dp, GAmber.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .clickable(onClick = onOpen).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Chat, null, tint = GAmber, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(line.name, color = GAmber, fontSize = 11.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
            Text(line.text, color = Color.White, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ─── Knock banner (a browser guest asks to join the current call) ────────────

/** Amber banner for browser guests waiting to join the current call room. LET IN
 *  admits them; DENY turns them away. [onDecide] receives the knock's peer id. */
@Composable
fun KnockBanner(knocks: List<Signal.Member>, modifier: Modifier = Modifier, onDecide: (id: String, admit: Boolean) -> Unit) {
    // Knocks after the first three are not drawn while the list holds more than three; they appear
    // as earlier entries leave the list.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // At most three knocks are shown.
        for (guest in knocks.take(3)) {
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xF2040A08))
                    .border(1.dp, GAmber.copy(alpha = 0.6f), RoundedCornerShape(18.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(36.dp).clip(CircleShape).background(GAmber.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.DoorFront, null, tint = GAmber, modifier = Modifier.size(20.dp))
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // A guest who sent a blank name is shown as "Guest"; the decision still goes
                    // out under the knock's peer id, not the name.
                    Text(guest.name.ifBlank { "Guest" }, color = Color.White, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("is knocking · from a browser", color = GAmber, fontSize = 11.sp,
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
                }
                // DENY is plain red text with no fill, which keeps it visually weaker than LET IN;
                // it reports the peer id with admit = false.
                Text("DENY", color = Color(0xFFF87171), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp))
                        .clickable { onDecide(guest.peer, false) }
                        .padding(horizontal = 10.dp, vertical = 8.dp))
                Spacer(Modifier.width(4.dp))
                // LET IN reports the same peer id with admit = true. Neither button removes the
                // row by itself, so the row stays until the caller drops that knock from the list.
                Text("LET IN", color = Color(0xFF04140E), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(GMint)
                        .clickable { onDecide(guest.peer, true) }
                        .padding(horizontal = 12.dp, vertical = 8.dp))
            }
        }
    }
}
