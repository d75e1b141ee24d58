/*
 * Shows and creates account-key signatures on chat messages. signMessage runs Chat.sign on the IO
 * dispatcher and reports the result in a toast. SignatureMark loads a message's signatures, shows
 * the signer names in one colour-coded line, and opens SignaturesDialog when tapped. The dialog
 * lists every signature with a status mark, an explanation, the signing time and a short key
 * prefix. Chat.sigVersion is shared state: when it changes, each visible mark loads its signatures
 * again.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.e2e.Chat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Message signatures ───────

private val SigGreen = Color(0xFF34D399)
private val SigRed = Color(0xFFF87171)

/**
 * Signs the message with the account key off the main thread and reports
 * the outcome in a toast.
 */
fun signMessage(ctx: Context, scope: CoroutineScope, m: Message) {
    // The work runs in the caller's scope, so cancelling that scope also drops the toast. Only the
    // Chat.sign call moves to IO; the toast runs after withContext returns, on the scope's own
    // dispatcher.
    scope.launch {
        val err = withContext(Dispatchers.IO) {
            // A non-null result from Chat.sign is shown as the error text, and a null result means
            // success. A thrown exception becomes its message, or "Couldn't sign" if it has none,
            // so the coroutine never fails.
            runCatching { Chat.sign(ctx, m.id) }.getOrElse { it.message ?: "Couldn't sign" }
        }
        // Toast — shown on screen only.
        Toast.makeText(ctx, err ?: "Signed with your account key", Toast.LENGTH_SHORT).show()
    }
}

/** Shows WHO signed a message. Green = every signature on this
 *  message checks out, red = at least one is broken. Tap for details. */
@Composable
fun SignatureMark(m: Message, tint: Color) {
    // Messages with a non-positive id or that are deleted get no mark and never query Chat.
    if (m.id <= 0 || m.deleted) return
    val ctx = LocalContext.current
    // Reading the state's intValue here subscribes this composable to it. It is also a key of the
    // effect below, so any change to sigVersion fetches the signatures again.
    val sigRev = Chat.sigVersion.intValue
    // Keyed on m.id so a reused slot for another message starts empty instead of showing the old
    // message's signers.
    var sigs by remember(m.id) { mutableStateOf<List<Chat.Sig>>(emptyList()) }
    // Body, edited flag and media are keys too, so an edit triggers a fresh check and a status can
    // turn "bad".
    LaunchedEffect(m.id, m.body, m.edited, m.media, sigRev) {
        sigs = withContext(Dispatchers.IO) {
            runCatching {
                // The cheap hasSignatures check skips the full lookup for unsigned messages. Any
                // failure gives an empty list, so the mark stays hidden.
                if (Chat.hasSignatures(ctx, m.id)) Chat.signatures(ctx, m.id) else emptyList()
            }.getOrDefault(emptyList())
        }
    }
    if (sigs.isEmpty()) return

    var open by remember { mutableStateOf(false) }
    // "bad" wins over everything else. Statuses ok and file give neither bad nor allOk, so the
    // mark uses the caller's tint with " ?".
    val bad = sigs.any { it.status == "bad" }
    val allOk = sigs.all { it.status == "ok" }
    val color = when {
        bad -> SigRed
        allOk -> SigGreen         // everything present checks out
        else -> tint              // can't verify yet — show it's there, quietly
    }
    // One line: signer names plus a status mark.
    val text = sigs.joinToString(", ") { it.name } + when {
        bad -> " \u2717"
        allOk -> " \u2713"
        else -> " ?"
    }

    Row(
        modifier = Modifier.padding(end = 6.dp).clip(RoundedCornerShape(6.dp))
            .clickable { open = true }
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Fingerprint, contentDescription = "Signed",
            tint = color, modifier = Modifier.size(13.dp))
        Spacer(Modifier.width(2.dp))
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace, maxLines = 1)
    }

    // The dialog gets the same list the mark shows, so the two always agree until the next fetch.
    if (open) SignaturesDialog(sigs, onDismiss = { open = false })
}

@Composable
private fun SignaturesDialog(sigs: List<Chat.Sig>, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(Color(0xF2040A08))
                .border(1.dp, SigGreen.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
                .padding(16.dp)
        ) {
            Text("> SIGNATURES", color = SigGreen, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 1.5.sp)
            Text("Ed25519 \u00b7 account keys \u00b7 LE2E-MSGSIG-1",
                color = Color(0xFF7D8A86), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(12.dp))

            for (s in sigs) {
                // Any status other than ok, bad or file, including an unknown one, gets the amber
                // "key isn't known" explanation.
                val (sym, c, head) = when (s.status) {
                    "ok" -> Triple("\u2713", SigGreen, "valid \u2014 checked with " +
                        (if (s.name == "You") "your" else s.name + "'s") + " account key")
                    "bad" -> Triple("\u2717", SigRed, "BROKEN \u2014 the message changed after it was signed, or it isn't their signature")
                    "file" -> Triple("?", Color(0xFFFBBF24), "download the file to check it \u2014 the signature covers its contents")
                    else -> Triple("?", Color(0xFFFBBF24), "can't check \u2014 their key isn't known on this phone yet")
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.Top) {
                    Box(Modifier.size(26.dp).clip(CircleShape)
                        .background(c.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center) {
                        Text(sym, color = c, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(s.name, color = Color(0xFFE5E7EB), fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold)
                        Text(head, color = c, fontSize = 12.sp, lineHeight = 16.sp)
                        // The format uses Locale.US so the digits are always ASCII. The device's
                        // default time zone applies because none is set.
                        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        // s.ts is treated as epoch milliseconds by Date. When a key is present,
                        // only its first 8 characters are shown, followed by an ellipsis; a null
                        // key adds nothing.
                        Text(fmt.format(Date(s.ts)) +
                            (s.key?.let { " \u00b7 key ${it.take(8)}\u2026" } ?: ""),
                            color = Color(0xFF7D8A86), fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace)
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            Text("A signature can't be faked by anyone else, including our server. " +
                "Compare safety codes to be sure the key is really theirs.",
                color = Color(0xFF7D8A86), fontSize = 11.sp, lineHeight = 15.sp)
            Spacer(Modifier.height(10.dp))
            // Closing here calls the same onDismiss as a back press or a tap outside, which resets
            // open in SignatureMark.
            Text("CLOSE", modifier = Modifier.align(Alignment.End)
                .clip(RoundedCornerShape(8.dp)).clickable { onDismiss() }
                .padding(horizontal = 10.dp, vertical = 6.dp),
                color = SigGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace)
        }
    }
}
