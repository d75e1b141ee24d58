/*
 * Renders the server-residue screen. ServerResiduePage holds all state and runs a polling loop
 * that fills it through the serverResidueLoad callbacks. It then picks, from tab and picked,
 * whether to show this account's report, the account listing or another account's report. ScanCard
 * draws the status header, with a sweep animation driven by the loading flag. ReportBody turns a
 * report's four lists into sections of ResidueRow entries, and EveryoneList summarises the people
 * list; fmtBytes and ago format every size and timestamp. Child composables send tab switches and
 * picks back up only through lambdas.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.VerifiedUser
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.leoncommunity.data.isNetwork
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Mint marks a clean report or account and tints the terminal-style lines.
 */
private val Mint = Color(0xFF34D399)

/**
 * Amber marks anything still waiting on the server, including every size figure and row tile.
 */
private val Amber = Color(0xFFFBBF24)

/** Full-screen dialog showing what the server currently holds (see `Residue`).
 *
 *  Two views. **MINE** lists this account's own pending messages and files:
 *  what is waiting for it, what it sent that has not been picked up yet, and
 *  files in either direction. **EVERYONE** (offered to auditors only) lists
 *  every account, and picking one opens that account's report. */
@Composable
fun ServerResiduePage(onBack: () -> Unit) {
    // Captured during composition so the loop can hand it to serverResidueLoad on the IO
    // dispatcher.
    val context = LocalContext.current
    /* This account's own report; null until the server has answered. */
    var mine by remember { mutableStateOf<Residue.Report?>(null) }
    /* Decides whether the EVERYONE tab is offered at all. */
    var auditor by remember { mutableStateOf(false) }
    // Null until a listing arrives; while it is null EveryoneList shows a scan card instead of
    // accounts.
    var people by remember { mutableStateOf<List<Residue.Person>?>(null) }
    /* 0 = MINE, 1 = EVERYONE. */
    var tab by remember { mutableStateOf(0) }
    /* Non-null while another account's report is open. Back reads off it, so
     * back inside a report returns to the listing rather than out of the
     * screen. */
    var picked by remember { mutableStateOf<Residue.Person?>(null) }
    /* The picked account's report; cleared together with picked. */
    var theirs by remember { mutableStateOf<Residue.Report?>(null) }
    // Holds the last failure message, and stays set until a later round completes without
    // throwing.
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true so the very first frame reads SCANNING… and the sweep starts at once.
    var loading by remember { mutableStateOf(true) }
    // The MutableState object itself goes to the refresh button, and refresh is read as an effect
    // key, so any change to its value restarts the loop at once.
    val refreshState = remember { mutableStateOf(0) }
    val refresh by refreshState

    /* Asks the server again every six seconds while the screen is open, and
     * restarts when the tab, the picked account or the refresh counter changes. */
    LaunchedEffect(tab, picked?.id, refresh) {
        // Ends only through cancellation, when a key changes or the dialog leaves composition.
        while (true) {
            loading = true
            try {
                // Keeps the load off the main thread; which of the four callbacks fire for a given
                // tab and pick is decided inside serverResidueLoad.
                withContext(Dispatchers.IO) {
                    serverResidueLoad(
                        context, picked, tab,
                        onMine = { mine = it },
                        onAuditor = { auditor = it },
                        onTheirs = { theirs = it },
                        onPeople = { people = it },
                    )
                }
                // Earlier report state is never cleared on failure, so a failed round can leave an
                // old report on screen together with the error.
                error = null
            } catch (e: Exception) {
                // Rethrown so a key change or closing the dialog stops the loop rather than being
                // shown as an error.
                if (e is CancellationException) throw e
                // Network failures get a fixed wording; anything else shows its own message, or a
                // fallback when that is null.
                error = if (e.isNetwork()) "No connection — can't ask the server right now"
                        else e.message ?: "Couldn't check"
            }
            // Cleared after failures too, so the sweep finishes and the footer switches from
            // scanning to the checked time.
            loading = false
            // The wait counts from the end of a round, so a slow load stretches the gap between
            // requests beyond six seconds.
            delay(6_000)
        }
    }

    // usePlatformDefaultWidth = false lets the column fill the whole screen instead of the
    // platform's dialog width.
    Dialog(
        /* Back returns inside a report rather than out of the screen. */
        onDismissRequest = { if (picked != null) { picked = null; theirs = null } else onBack() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(bottom = 28.dp)
        ) {
            // Names the open account in the title, so the header makes clear whose report is
            // shown.
            val title = picked?.let { "Residue · ${it.name}" } ?: "Server residue"
            // This back action mirrors onDismissRequest, so the bar's arrow and system back behave
            // the same.
            TopBarCard(title, {
                if (picked != null) { picked = null; theirs = null } else onBack()
            }, "What the server holds right now · ciphertext only") {
                ServerResidueRefreshButton(refreshState)
            }

            // The MINE/EVERYONE switch is only offered to auditors, and not
            // while a report is open.
            if (auditor && picked == null) AuditTabs(tab) { tab = it }

            // Example: tab 1 with nobody picked shows the listing. Tab 1 right after a pick has
            // theirs null and shows a bare scan card until the load fills it.
            val report = if (tab == 0) mine else theirs
            if (tab == 1 && picked == null) {
                // Clearing theirs on pick stops the previous account's report from appearing under
                // the new name.
                EveryoneList(people, loading) { picked = it; theirs = null }
            } else if (report == null) {
                ScanCard(null, loading, error)
            } else {
                // whose is set only for another account; it adds a user flag to the header and
                // switches the clean wording.
                ScanCard(report, loading, error, whose = if (picked != null) report.name else null)
                ReportBody(report, other = picked != null)
            }

            // Without a report the scan card already shows the error.
            error?.takeIf { report != null }?.let { Text(it, Modifier.padding(horizontal = 24.dp, vertical = 8.dp), color = danger, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }

            // Always shown, even while report is still null.
            SectionTitle("How the server forgets")
            CardGroup {
                ServerResidueRetention(report)
            }
        }
    }
}

@Composable
private fun AuditTabs(tab: Int, onTab: (Int) -> Unit) {
    // The same shape is used for clip and border, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp).fillMaxWidth().clip(shape)
            .background(surface).border(1.dp, borderDim, shape).padding(4.dp),
    ) {
        // The index doubles as the tab value, so this order must stay MINE then EVERYONE to match
        // 0 and 1.
        listOf("MINE" to Icons.Filled.Person, "EVERYONE" to Icons.Filled.Groups).forEachIndexed { i, (label, icon) ->
            val on = tab == i
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .background(if (on) emerald.copy(alpha = 0.16f) else Color.Transparent)
                    .clickable { onTab(i) }.padding(vertical = 9.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(icon, null, Modifier.size(16.dp), tint = if (on) emerald else textMuted)
                Spacer(Modifier.width(6.dp))
                Text(label, color = if (on) emerald else textMuted, fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
            }
        }
    }
}

@Composable
private fun ScanCard(report: Residue.Report?, loading: Boolean, error: String?, whose: String? = null) {
    // A null report counts as not clean; the tone is then muted, Mint when clean and Amber when
    // something waits.
    val clean = report?.clean == true
    val tone = when { report == null -> textMuted; clean -> Mint; else -> Amber }
    /* A line sweeps down the card once each time a scan starts. */
    val sweep = remember { Animatable(0f) }
    // Keyed on loading, so each start of a round restarts the sweep from the top over a 900 ms
    // linear tween.
    LaunchedEffect(loading) {
        if (loading) {
            sweep.snapTo(0f)
            // When loading ends, this effect is cancelled mid-animation. Example: a load that
            // returns after 300 ms leaves the sweep near 0.33, so the else branch runs the
            // remaining 0.67 × 900 ≈ 603 ms.
            sweep.animateTo(1f, tween(900, easing = androidx.compose.animation.core.LinearEasing))
        } else if (sweep.value in 0.001f..0.999f) {
            // A round that ended mid-sweep lets the line run on to the bottom.
            sweep.animateTo(1f, tween(((1f - sweep.value) * 900).toInt(), easing = androidx.compose.animation.core.LinearEasing))
        }
    }
    Column(
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF04140E), Color(0xFF020806))))
            .border(1.dp, tone.copy(alpha = 0.55f), RoundedCornerShape(22.dp))
            .drawWithContent {
                // Content is drawn first so the line and glow overlay the text.
                drawContent()
                val s = sweep.value
                // At rest the value sits at 0 or 1, and this range check hides the line there.
                if (s in 0.001f..0.999f) {
                    // Example: a 400 px tall card at s = 0.5 puts the line at y = 200 with a 60 px
                    // glow fading in from 140 to 200.
                    val y = size.height * s
                    drawRect(Brush.verticalGradient(listOf(Color.Transparent, tone.copy(alpha = 0.22f)),
                        startY = y - 60f, endY = y), Offset(0f, y - 60f), Size(size.width, 60f))
                    drawLine(tone.copy(alpha = 0.8f), Offset(0f, y), Offset(size.width, y), strokeWidth = 2f)
                }
            }
            .padding(16.dp),
    ) {
        // An open account's name is appended as a quoted user flag, and the line is ellipsised to
        // one row.
        Text(
            "> SERVER://RESIDUE" + (whose?.let { " --user \"$it\"" } ?: ""),
            color = Mint.copy(alpha = 0.85f), fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(46.dp).clip(CircleShape).background(tone.copy(alpha = 0.15f))
                    .border(1.dp, tone.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Radar while there is no report yet, a shield when clean,
                // storage when something is waiting.
                Icon(
                    when {
                        report == null -> Icons.Filled.Radar
                        clean -> Icons.Filled.VerifiedUser
                        else -> Icons.Filled.Storage
                    }, null, Modifier.size(24.dp), tint = tone,
                )
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    when {
                        // Without a report the heading tells a failed round (UNREACHABLE) from one
                        // still running (SCANNING…).
                        report == null -> if (error != null) "UNREACHABLE" else "SCANNING…"
                        clean -> "CLEAN"
                        else -> "${report.total} WAITING"
                    },
                    color = tone, fontSize = 22.sp, fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
                )
                // The byte figure sums all four lists here, while the WAITING count above comes
                // from report.total.
                Text(
                    when {
                        report == null -> error ?: "asking the server what it holds"
                        clean -> if (whose != null) "Nothing from or for them is on the server." else "Nothing from you or for you is on the server."
                        else -> "${fmtBytes((report.incoming.sumOf { it.bytes }) + (report.outgoing.sumOf { it.bytes }) +
                                (report.filesOut.sumOf { it.bytes }) + (report.filesIn.sumOf { it.bytes }))} " +
                                "of ciphertext, waiting to be picked up"
                    },
                    color = textMuted, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // The timestamp is the current time formatted as HH:mm:ss whenever this composes with
        // loading false.
        Text(
            if (loading) "\$ scanning mailbox + file store…"
            else "\$ checked ${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} · live",
            color = Mint.copy(alpha = 0.55f), fontSize = 11.sp, fontFamily = FontFamily.Monospace,
        )
    }
}

@Composable
private fun ReportBody(report: Residue.Report, other: Boolean) {
    // other switches the pronoun in headings between this account and another one.
    val who = if (other) "them" else "you"
    // Each of the four sections appears only when its list is non-empty, and its heading carries
    // the count.
    if (report.incoming.isNotEmpty()) {
        SectionTitle("Waiting for $who · ${report.incoming.size}")
        CardGroup {
            // last suppresses the divider after the final row of a group; the same pattern repeats
            // in each section.
            report.incoming.forEachIndexed { i, it ->
                // Incoming messages show only sender and devices, not their kind.
                ResidueRow(
                    Icons.Filled.Mail, "sealed message from ${it.peer}", it,
                    sub = "on its way to ${it.devices.joinToString(", ")} · its kind is inside the encryption",
                    last = i == report.incoming.lastIndex,
                )
            }
        }
    }
    if (report.outgoing.isNotEmpty()) {
        SectionTitle("Sent, not picked up yet · ${report.outgoing.size}")
        CardGroup {
            report.outgoing.forEachIndexed { i, it ->
                val (kind, icon) = Residue.describe(it.kind)
                ResidueRow(
                    icon, "$kind → ${it.peer}", it,
                    sub = "waiting for ${it.devices.joinToString(", ")}",
                    last = i == report.outgoing.lastIndex,
                )
            }
        }
    }
    if (report.filesOut.isNotEmpty()) {
        SectionTitle("Files sent, not downloaded yet · ${report.filesOut.size}")
        CardGroup {
            report.filesOut.forEachIndexed { i, it ->
                val peer = if (it.peer != "—") "encrypted file → ${it.peer}" else "encrypted file"
                ResidueRow(
                    Icons.Filled.AttachFile, peer, it,
                    sub = it.note ?: "waiting for ${it.devices.ifEmpty { listOf("—") }.joinToString(", ")}",
                    last = i == report.filesOut.lastIndex, file = true,
                )
            }
        }
    }
    // Incoming files show the sender and target devices, or the note if there is one.
    if (report.filesIn.isNotEmpty()) {
        SectionTitle("Files waiting for $who · ${report.filesIn.size}")
        CardGroup {
            report.filesIn.forEachIndexed { i, it ->
                ResidueRow(
                    Icons.Filled.AttachFile, "encrypted file from ${it.peer}", it,
                    sub = it.note ?: "for ${it.devices.joinToString(", ")}",
                    last = i == report.filesIn.lastIndex, file = true,
                )
            }
        }
    }
}

@Composable
private fun ResidueRow(
    icon: ImageVector, title: String,
    item: Residue.Item, sub: String, last: Boolean, file: Boolean = false,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Every row uses the Amber tile, because every row is something still waiting.
            TileIcon(icon, Amber, size = 32.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(sub, color = textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The right column stacks the item's size above its age.
                Text(fmtBytes(item.bytes), color = Amber, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                Text(ago(item.at), color = textMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
        }
        // Start of the stored ciphertext, or of the blob id for files.
        item.head?.let { head ->
            Spacer(Modifier.height(7.dp))
            // The prefix follows the file flag, and the text is capped at two lines.
            Text(
                (if (file) "blob " else "ciphertext ") + head + "…",
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF020806)).padding(horizontal = 8.dp, vertical = 6.dp),
                color = Mint.copy(alpha = 0.7f), fontSize = 10.sp, fontFamily = FontFamily.Monospace, lineHeight = 13.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The 58 dp inset equals 14 dp padding + 32 dp tile + 12 dp spacer, so the divider starts
    // under the title text.
    if (!last) {
        Box(Modifier.padding(start = 58.dp).fillMaxWidth().height(1.dp).background(borderDim))
    }
}

@Composable
private fun EveryoneList(list: List<Residue.Person>?, loading: Boolean, onPick: (Residue.Person) -> Unit) {
    // Until the listing arrives, a scan card stands in and is given no error.
    if (list == null) {
        ScanCard(null, loading, null)
        return
    }
    // Example: account totals 0, 3 and 2 give "5 WAITING" and "3 accounts · 2 with something on
    // the server"; a sum of 0 turns the tile Mint.
    val any = list.sumOf { it.total }
    // Summary tile: how much is waiting in total and how many accounts have any.
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(Color(0xFF04140E)).border(1.dp, (if (any == 0) Mint else Amber).copy(alpha = 0.55f), RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (any == 0) Icons.Filled.VerifiedUser else Icons.Filled.Storage, null,
            Modifier.size(26.dp), tint = if (any == 0) Mint else Amber)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                if (any == 0) "ALL CLEAN" else "$any WAITING",
                color = if (any == 0) Mint else Amber, fontSize = 20.sp,
                fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
            )
            Text(
                "${list.size} accounts · ${list.count { it.total > 0 }} with something on the server",
                color = textMuted, fontSize = 12.sp,
            )
        }
    }

    SectionTitle("Accounts")
    CardGroup {
        list.forEachIndexed { i, p ->
            Row(
                Modifier.fillMaxWidth().clickable { onPick(p) }.padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot is Mint for a clean account and Amber otherwise, matching the summary
                // tile.
                Box(Modifier.size(10.dp).clip(CircleShape).background(if (p.total == 0) Mint else Amber))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.name, color = textPrimary, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        if (p.total == 0) "@${p.username} · clean"
                        else "@${p.username} · in ${p.inN} · out ${p.outN} · files ${p.filesOut + p.filesIn} · since ${ago(p.oldest)}",
                        color = textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // The size is shown only when the account has something waiting.
                if (p.total > 0) {
                    Text(fmtBytes(p.bytes), color = Amber, fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                }
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = textMuted)
            }
            // The 36 dp inset equals 14 dp padding + 10 dp dot + 12 dp spacer, aligning the
            // divider with the name.
            if (i != list.lastIndex) Box(Modifier.padding(start = 36.dp).fillMaxWidth().height(1.dp).background(borderDim))
        }
    }
}

/**
 * Uses 1024-based steps with one decimal. Example: 1023 gives "1023 B", 1536 gives "1.5 KB", and 3
 * 145 728 gives "3.0 MB". String.format uses the default locale, so the decimal separator can
 * differ.
 */
private fun fmtBytes(b: Long): String = when {
    b < 1024 -> "$b B"
    b < 1024 * 1024 -> String.format("%.1f KB", b / 1024.0)
    else -> String.format("%.1f MB", b / (1024.0 * 1024.0))
}

/**
 * t is epoch milliseconds; zero or negative means no timestamp.
 */
private fun ago(t: Long): String {
    if (t <= 0) return "—"
    val s = (System.currentTimeMillis() - t) / 1000
    return when {
        // A timestamp ahead of the device clock gives a negative s, which is clamped to "0s ago".
        s < 60 -> "${s.coerceAtLeast(0)}s ago"
        // Integer division floors each unit. Example: 5400 s falls past this branch and gives "1h
        // ago", and 59 999 ms gives s = 59, so "59s ago".
        s < 3600 -> "${s / 60}m ago"
        s < 86400 -> "${s / 3600}h ago"
        else -> "${s / 86400}d ago"
    }
}
