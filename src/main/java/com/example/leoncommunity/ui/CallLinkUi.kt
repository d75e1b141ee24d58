/*
 * Renders a call's link setup in Compose from one CallUiState, in three forms: a terminal readout
 * of every setup step with a progress bar and link stats, a compact chip with signal bars, and a
 * caption under the chip. CallLinkPanel decides which form shows. It shows the terminal during
 * setup, for 2.4 s after each link-up, and while the user keeps it expanded; otherwise it shows
 * the chip and caption. Inside the terminal, one ticker counter drives the step spinner, the
 * blinking dot and the cursor, and each derives its frame from that integer by division and
 * modulo. Colors come from TermColors, forced dark when drawn over video.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.AnimatedVisibility
import com.example.leoncommunity.call.CallUiState
import com.example.leoncommunity.call.LinkInfo
import com.example.leoncommunity.call.SetupStep
import com.example.leoncommunity.call.StepState
import com.example.leoncommunity.ui.theme.ThemeState
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Link-setup UI for calls: a terminal-style readout of the setup steps,
 * a compact link chip once connected, and the panel that switches between them.
 * Once up, the link details show encryption, relayed vs direct, protocol,
 * RTT, throughput and packet loss.
 */

private val Mono = FontFamily.Monospace

/** Ticker driving the spinner/cursor at ~12 fps. */
@Composable
private fun rememberTicker(): State<Int> {
    // The counter is remembered so it survives recomposition. LaunchedEffect(Unit) starts the loop
    // once when the caller enters composition and cancels it when the caller leaves, which is the
    // only way the endless loop stops.
    val tick = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            // 85 ms per tick is about 11.8 ticks per second. Readers slow it down further: tick /
            // 4 % 2 flips every 4 ticks, about 340 ms.
            delay(85)
            tick.intValue++
        }
    }
    // The State itself is returned, so the caller reads it with `by`. That read happens in the
    // caller, which therefore recomposes on every tick.
    return tick
}

/**
 * Ten spinner frames. StepLine indexes them with tick % Spinner.size, so one spin takes 10 ticks,
 * about 850 ms.
 */
private val Spinner = charArrayOf('⠋', '⠙', '⠹', '⠸', '⠼', '⠴', '⠦', '⠧', '⠇', '⠏')

/**
 * The live setup terminal: every link-setup step with its state, a progress
 * bar and, once connected, the link stats.
 */
@Composable
fun CallSetupTerminal(
    ui: CallUiState,
    video: Boolean,
    overVideo: Boolean,
    modifier: Modifier = Modifier,
) {
    // overVideo → always-dark colors; otherwise follow the theme.
    val colors = TermColors(overVideo || ThemeState.palette.isDark)
    val tick by rememberTicker()
    val steps = ui.steps
    // done counts OK steps only. With 5 steps and 3 OK, the bar shows 3 filled cells and 60%.
    val done = steps.count { it.state == StepState.OK }
    val failed = steps.any { it.state == StepState.FAIL }
    // Up needs a connect time, no reconnection in progress and every step OK. An empty step list
    // counts as all done once connectedAt is set.
    val isUp = ui.connectedAt != null && !ui.reconnecting && done == steps.size
    // The border color fades over 500 ms to the accent color when the link comes up, and back when
    // any of the isUp conditions drops.
    val borderPulse by animateColorAsState(
        if (isUp) colors.accent else colors.border,
        tween(500), label = "glow",
    )
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(colors.bg)
            .border(1.dp, borderPulse, shape)
            // scanlines over the terminal window
            .drawBehind {
                // Draws a faint accent line every 3 dp at 3.5% alpha. Because drawBehind comes
                // after background and before padding in the chain, the lines cover the whole
                // window, padding included, over the fill and under the content.
                val spacing = 3.dp.toPx()
                var y = 0f
                while (y < size.height) {
                    drawLine(
                        colors.accent.copy(alpha = 0.035f),
                        Offset(0f, y), Offset(size.width, y), strokeWidth = 1f,
                    )
                    y += spacing
                }
            }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── title bar ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            // Failure wins over up. Otherwise the dot blinks, at full alpha for 4
                            // ticks and at 0.25 for the next 4.
                            failed -> colors.fail
                            isUp -> colors.accent
                            else -> colors.accent.copy(
                                alpha = if (tick / 4 % 2 == 0) 1f else 0.25f,
                            )
                        },
                    ),
            )
            Spacer(Modifier.width(8.dp))
            // Title priority is failed, then up, then reconnecting, then establishing. A failed
            // step outranks a live connection.
            Text(
                when {
                    failed -> "LINK FAILED"
                    isUp -> "SECURE LINK ESTABLISHED"
                    ui.reconnecting -> "RE-ROUTING LINK"
                    else -> "ESTABLISHING SECURE LINK"
                },
                color = if (failed) colors.fail else colors.accent,
                fontSize = 11.sp,
                fontFamily = Mono,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
                modifier = Modifier.weight(1f),
            )
            Text(
                "leon://e2e",
                color = colors.muted,
                fontSize = 10.sp,
                fontFamily = Mono,
            )
        }
        Spacer(Modifier.height(10.dp))

        // ── steps ──
        steps.forEach { step ->
            StepLine(step, colors, tick)
        }

        Spacer(Modifier.height(8.dp))
        // ── progress bar ──
        val percent = (done * 100) / maxOf(steps.size, 1)
        Row(verticalAlignment = Alignment.CenterVertically) {
            val filled = buildString {
                // One cell per step, with the first `done` cells filled. The bar counts OK steps;
                // it does not mirror which positions are OK.
                repeat(steps.size) { i -> append(if (i < done) '▰' else '▱') }
            }
            Text(
                filled,
                color = if (failed) colors.fail else colors.accent,
                fontSize = 12.sp,
                fontFamily = Mono,
                letterSpacing = 1.sp,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "$percent%",
                color = colors.muted,
                fontSize = 11.sp,
                fontFamily = Mono,
            )
            Spacer(Modifier.weight(1f))
            // The cursor shows only while setting up and not failed. It toggles every 6 ticks,
            // about 510 ms.
            if (!isUp && !failed) {
                Text(
                    if (tick / 6 % 2 == 0) "_" else " ",
                    color = colors.accent,
                    fontSize = 12.sp,
                    fontFamily = Mono,
                )
            }
        }

        // ── live link stats once connected ──
        if (ui.connectedAt != null) {
            // Stats need connectedAt and a non-null link. Unlike isUp, this ignores reconnecting
            // and step states, so the stats stay visible while re-routing.
            ui.link?.let { LinkStats(it, colors) }
        }
    }
}

@Composable
private fun StepLine(step: SetupStep, colors: TermColors, tick: Int) {
    // Any state but WAIT counts as active. RUN, OK and FAIL all fade to full opacity and show
    // their detail and elapsed time.
    val active = step.state != StepState.WAIT
    val stepAlpha by animateFloatAsState(
        if (active) 1f else 0.35f, tween(300), label = "stepAlpha",
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .alpha(stepAlpha),
        verticalAlignment = Alignment.Top,
    ) {
        // The when has no else branch, so every StepState value must be handled here for the
        // expression to compile.
        val (symbol, symbolColor) = when (step.state) {
            StepState.WAIT -> "·" to colors.muted
            // RUN shows spinner frame tick % 10, advancing on every tick.
            StepState.RUN -> Spinner[tick % Spinner.size].toString() to colors.accent
            StepState.OK -> "✓" to colors.accent
            StepState.FAIL -> "✗" to colors.fail
        }
        Text(
            symbol,
            color = symbolColor,
            fontSize = 12.sp,
            fontFamily = Mono,
            modifier = Modifier.width(16.dp),
        )
        Column(Modifier.weight(1f)) {
            // Labels show lowercased with spaces as underscores, so "ICE Gathering" reads
            // "ice_gathering". Only spaces are replaced.
            Text(
                step.label.lowercase().replace(' ', '_'),
                color = if (step.state == StepState.WAIT) colors.muted else colors.text,
                fontSize = 12.sp,
                fontFamily = Mono,
                maxLines = 1,
            )
            if (active) {
                // The detail scrambles in once, then settles.
                step.detail?.let {
                    // ScrambleText restarts its animation whenever this detail string changes.
                    ScrambleText(
                        text = it,
                        color = if (step.state == StepState.FAIL) colors.fail else colors.muted,
                        hot = colors.hot,
                    )
                }
            }
        }
        // Elapsed time, shown once the step is active.
        (if (active) step.at else null)?.let { ms ->
            Text(
                "+%.1fs".format(ms / 1000.0),
                color = colors.muted,
                fontSize = 10.sp,
                fontFamily = Mono,
                modifier = Modifier.padding(start = 6.dp, top = 1.dp),
            )
        }
    }
}

/**
 * A step detail that decodes itself: on arrival it scrambles with random glyphs
 * while revealing characters left-to-right (~350ms), then settles. With
 * HackerFx disabled → static text.
 */
@Composable
private fun ScrambleText(text: String, color: Color, hot: Color) {
    // shown starts as the full text, so the frame drawn before the effect runs shows the settled
    // string.
    var shown by remember { mutableStateOf(text) }
    var scrambling by remember { mutableStateOf(false) }
    // Keyed on text: a new detail cancels any running scramble and starts over. Recomposing with
    // the same text leaves the effect alone.
    LaunchedEffect(text) {
        // With effects off, shown is assigned directly. Without this, the remembered first text
        // would stay on screen after the detail changes.
        if (!HackerFx.enabled) {
            shown = text
            return@LaunchedEffect
        }
        scrambling = true
        val frames = 8
        repeat(frames) { frame ->
            val revealed = (text.length * (frame + 1)) / frames
            shown = buildString {
                // Every unrevealed character gets a fresh random glyph on each frame, drawn from
                // the first 62 characters of the pool.
                text.forEachIndexed { i, ch ->
                    append(
                        if (i < revealed || ch == ' ') {
                            // Spaces are never scrambled, so word boundaries stay in place
                            // throughout.
                            ch
                        } else {
                            "01ABCDEF0123456789#\$%&*+=<>/\\|{}[]@?!ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉ"[Random.nextInt(62)]
                        },
                    )
                }
            }
            // 8 frames at 42 ms is about 336 ms of animation.
            delay(42)
        }
        // The last frame already reveals every character. This sets the exact string, and clearing
        // scrambling returns to the normal color.
        shown = text
        scrambling = false
    }
    // While scrambling, the text uses the hot color at 80% alpha instead of the caller's color.
    Text(
        text = shown,
        color = if (scrambling) hot.copy(alpha = 0.8f) else color,
        fontSize = 10.5.sp,
        fontFamily = Mono,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** RTT / throughput / loss rows + path badge once the link is up. */
@Composable
private fun LinkStats(info: LinkInfo, colors: TermColors) {
    // A spacer, a 1 dp divider in the border color and another spacer separate the stats from the
    // progress bar.
    Spacer(Modifier.height(8.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.border),
    )
    Spacer(Modifier.height(8.dp))
    // Path: relayed (TURN) paths show in amber.
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        // The label column is 78 dp wide, the same as in linkStatsRow, so the path value lines up
        // with the stat values below it.
        Text("path", color = colors.muted, fontSize = 11.sp, fontFamily = Mono,
            modifier = Modifier.width(78.dp))
        // Joins the route and the protocol. A relayed link with protocol "udp" reads "TURN relay
        // server · udp".
        Text(
            buildString {
                append(if (info.relayed) "TURN relay server" else "direct WebRTC (p2p)")
                append(" · ")
                append(info.protocol)
            },
            color = if (info.relayed) RelayAmber else colors.accent,
            fontSize = 11.sp,
            fontFamily = Mono,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
    // A missing metric shows an em dash rather than hiding its row, so the rtt, rx/tx and loss
    // rows always appear. The video and srtp rows appear only when known.
    linkStatsRow(colors, "rtt", info.rttMs?.let { "$it ms" } ?: "—")
    linkStatsRow(
        colors,
        "rx / tx",
        "${info.inKbps ?: "—"} / ${info.outKbps ?: "—"} kbps",
    )
    // Loss is shown with one decimal, so 1.234 reads "1.2%".
    linkStatsRow(colors, "loss", info.lossPct?.let { "%.1f%%".format(it) } ?: "—")
    info.video?.let { linkStatsRow(colors, "video in", it) }
    // The cipher name is lowercased before display.
    info.cipher?.let { linkStatsRow(colors, "srtp", it.lowercase()) }
}

/** TURN / relayed-path amber — a constant, not themed. */
private val RelayAmber = Color(0xFFFBBF24)

@Composable
private fun linkStatsRow(colors: TermColors, label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        Text(
            label,
            color = colors.muted,
            fontSize = 11.sp,
            fontFamily = Mono,
            modifier = Modifier.width(78.dp),
        )
        // Values are one line and end in an ellipsis, so a long cipher or video string cannot push
        // the row taller.
        Text(
            value,
            color = colors.text,
            fontSize = 11.sp,
            fontFamily = Mono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Compact link badge: signal bars by RTT, the link path and the RTT. */
@Composable
fun CallLinkChip(
    ui: CallUiState,
    overVideo: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = TermColors(overVideo || ThemeState.palette.isDark)
    val info = ui.link
    val rtt = info?.rttMs
    // TURN = amber warning tint; direct or not yet known = accent.
    val relayed = info != null && info.relayed
    val tint = if (relayed) RelayAmber else colors.accent
    // Bars by RTT: 120 ms gives 4, 320 ms gives 2, 600 ms gives 1, and no RTT gives 0, with all
    // bars muted.
    val quality = when {
        rtt == null -> 0
        rtt < 150 -> 4
        rtt < 300 -> 3
        rtt < 500 -> 2
        else -> 1
    }
    Row(
        modifier
            .clip(CircleShape)
            .background(colors.bg)
            .border(1.dp, tint.copy(alpha = 0.6f), CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // mini signal bars
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(1.5.dp)) {
            // Bar i is 3 + 2.5·i dp tall, which gives 5.5, 8, 10.5 and 13 dp. Bars numbered up to
            // quality take the tint.
            for (i in 1..4) {
                Box(
                    Modifier
                        .width(3.dp)
                        .height((3 + i * 2.5).dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(if (i <= quality) tint else colors.muted.copy(alpha = 0.35f)),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The RTT suffix comes from the same info, so the linking text never carries an RTT. A
        // direct link at 80 ms reads "⇄ DIRECT WebRTC · 80 ms".
        val path = when {
            info == null -> "E2EE · LINKING"
            info.relayed -> "⇅ TURN RELAY"
            else -> "⇄ DIRECT WebRTC"
        }
        Text(
            path + (rtt?.let { " · $it ms" } ?: ""),
            color = tint,
            fontSize = 11.sp,
            fontFamily = Mono,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
        )
    }
}

/**
 * Caption under the connected-state chip: the live link path in plain words,
 * and after a relay⇄direct flip it announces the switch for a few seconds.
 */
@Composable
private fun RouteCaption(ui: CallUiState, overVideo: Boolean) {
    val info = ui.link ?: return
    val colors = TermColors(overVideo || ThemeState.palette.isDark)
    // null means no path has been seen yet, so the first relayed value is only recorded and
    // announces nothing.
    var lastRelayed by remember { mutableStateOf<Boolean?>(null) }
    var flipped by remember { mutableStateOf<String?>(null) }
    // The effect restarts only when relayed changes. A flip back during the 4 s announcement
    // cancels the pending delay, shows the new direction and starts a fresh 4 s.
    LaunchedEffect(info.relayed) {
        val prev = lastRelayed
        lastRelayed = info.relayed
        if (prev != null && prev != info.relayed) {
            flipped = if (info.relayed) "switched to the TURN relay" else "switched to direct WebRTC"
            delay(4000)
            flipped = null
        }
    }
    // Without an announcement, a direct link with protocol "udp" reads "phone ⇄ phone · udp".
    val caption = flipped
        ?: ((if (info.relayed) "via our relay server" else "phone ⇄ phone") + " · " + info.protocol)
    Text(
        caption,
        color = if (flipped != null) {
            if (info.relayed) RelayAmber else colors.accent
        } else {
            colors.muted
        },
        fontSize = 10.sp,
        fontFamily = Mono,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * One place that decides terminal-vs-chip and animates between them.
 *
 * The full [CallSetupTerminal] shows while the link is being set up, for a
 * moment after it comes up, or when the user expands it from the chip;
 * otherwise, while connected, [CallLinkChip] shows.
 */
@Composable
fun CallLinkPanel(
    ui: CallUiState,
    video: Boolean,
    overVideo: Boolean,
    modifier: Modifier = Modifier,
) {
    // This ignores step states, unlike the terminal's isUp. The panel counts as connected as soon
    // as connectedAt is set and no reconnection is running.
    val connected = ui.connectedAt != null && !ui.reconnecting
    // Set by tapping the chip and cleared by tapping the terminal or by losing the connection.
    var expandedWhileUp by remember { mutableStateOf(false) }
    // True for 2.4 s after each change to connected, keeping the terminal visible as the link
    // comes up.
    var justConnected by remember { mutableStateOf(false) }

    // Once per link-up, keep the terminal for a moment so the "established"
    // state is visible — then it folds away to the chip. Losing the link
    // drops any manual expansion.
    LaunchedEffect(connected) {
        // Keyed on connected, so each false-to-true change restarts the 2.4 s hold. Losing the
        // link cancels the hold and clears any manual expansion.
        if (!connected) {
            expandedWhileUp = false
        } else {
            justConnected = true
            delay(2400)
            justConnected = false
        }
    }

    // Shows during setup + the connected pop; collapses once up (unless the
    // user tapped the chip to expand).
    val showFull = (ui.peerPresent || ui.connectedAt != null) &&
        (!connected || justConnected || expandedWhileUp)
    // With no peer present and no connect time, both flags are false and the panel is empty. While
    // connected, exactly one of the two is true.
    val showChip = connected && !showFull

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Fade plus vertical expand/shrink.
        AnimatedVisibility(
            visible = showFull,
            enter = fadeIn(tween(250)) + expandVertically(tween(300)),
            exit = fadeOut(tween(250)) + shrinkVertically(tween(320)),
        ) {
            // tap a connected terminal to collapse it back to the chip
            Box(
                Modifier.clickable(enabled = connected) { expandedWhileUp = false },
            ) {
                // The wrapping Box is clickable only while connected, so taps during setup do
                // nothing. A tap on a connected terminal clears expandedWhileUp and folds it back
                // to the chip.
                CallSetupTerminal(ui, video, overVideo)
            }
        }
        AnimatedVisibility(
            visible = showChip,
            enter = fadeIn(tween(300)),
            exit = fadeOut(tween(150)),
        ) {
            Column(
                horizontalAlignment = if (overVideo) Alignment.Start else Alignment.CenterHorizontally,
            ) {
                // Tapping sets expandedWhileUp, which makes showFull true and showChip false, so
                // the chip fades out in 150 ms while the terminal expands.
                CallLinkChip(ui, overVideo, onClick = { expandedWhileUp = true })
                // Plain-language route under the chip, reflecting the actual
                // link (relayed vs direct) and any just-flipped transition.
                RouteCaption(ui, overVideo)
            }
        }
    }
}
