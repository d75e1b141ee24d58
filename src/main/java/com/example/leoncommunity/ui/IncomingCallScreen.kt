/*
 * Shows a full-screen incoming-call prompt with two drag-to-commit buttons. While it is composed
 * with ringing on, it loops the default ringtone and a vibration waveform, and stops both when it
 * leaves composition. IncomingCallScreen holds the shared state. Each SwipeCallButton reports its
 * drag progress up through onProgress, and the parent passes the other button's progress back as
 * dimmed. It also tints the background bloom toward whichever side is further along. The first
 * button to commit sets a shared done flag that disables both, so only one of onAnswer and
 * onDecline can run.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Fills the Decline button and tints the background bloom whenever decline progress is ahead.
 */
private val DeclineRed = Color(0xFFE23B3B)

/**
 * Shown when an inbound call is ringing. While composed with [ring] set, it
 * plays the default ringtone and vibrates. Back does not decline the call.
 */
@Composable
fun IncomingCallScreen(                                                      // incoming-call ui
    contact: Contact,
    video: Boolean,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
    ring: Boolean = true,
) {
    // Read once at this level and used by the effect below. The effect is keyed on Unit, so a
    // later context change does not restart the ringtone or vibration.
    val ctx = LocalContext.current

    // With enabled set to false this handler never runs, so onDecline is reachable only through
    // the Decline swipe.
    BackHandler(enabled = false, onBack = onDecline)                          // back doesn't decline

    // Ringtone + vibration, scoped to this screen's lifetime.
    if (ring) {
        // Keyed on Unit, so it starts once on entering composition. Because it sits inside if
        // (ring), switching ring to false removes the effect and runs onDispose, which silences
        // the ringtone and vibration. Switching ring back to true starts them fresh.
        DisposableEffect(Unit) {
            // Any exception while looking up, configuring or starting the ringtone leaves ringtone
            // null. Vibration is still attempted, and onDispose then skips the ringtone.
            val ringtone = try {
                val uri = RingtoneManager.getActualDefaultRingtoneUri(
                    ctx, RingtoneManager.TYPE_RINGTONE,
                )
                RingtoneManager.getRingtone(ctx, uri)?.apply {
                    // The attributes are set before play() so the sound is classed as a ringtone
                    // rather than media.
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    // Looping is only available from API 28. On older devices the ringtone plays
                    // through once, while the vibration keeps repeating.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    play()
                }
            } catch (_: Exception) { null }

            val vibrator = vibratorOf(ctx)
            try {
                // Waveform timings alternate off and on: 0 ms off, 700 ms on, 500 ms off.
                // Repeating from index 1 gives an endless 1200 ms cycle of 700 on and 500 off,
                // until cancel().
                val pattern = longArrayOf(0, 700, 500)               // wait, buzz, wait
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 1))   // 1 = loop from here
                } else {
                    @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 1)
                }
            } catch (_: Exception) { /* no vibrator */ }

            // Each stop is guarded separately, so a failure stopping the ringtone still lets the
            // vibrator be cancelled.
            onDispose {
                try { ringtone?.stop() } catch (_: Exception) {}
                try { vibrator?.cancel() } catch (_: Exception) {}
            }
        }
    }

    // Both onFire lambdas check and set this flag. It also feeds enabled, so once one button
    // commits, both buttons stop accepting gestures.
    var done by remember { mutableStateOf(false) }                              // gate double-fires
    // Written by the Answer button's onProgress. It returns to 0 when that button springs home,
    // because its progress then drops to 0 and is reported again.
    var answerP by remember { mutableStateOf(0f) }                               // 0..1
    var declineP by remember { mutableStateOf(0f) }                              // 0..1

    // Drives the avatar rings: ringsT runs from 0 to 1 linearly every 1800 ms, then jumps back to
    // 0.
    val rings = rememberInfiniteTransition(label = "rings")
    val ringsT by rings.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1800, easing = LinearEasing)),
        label = "rings",
    )

    Box(
        Modifier.fillMaxSize().background(bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // soft mood bloom, leaning toward whichever button is winning the drag
        val moodColor = when {
            // Ties go to emerald. Example: declineP 0.5 and answerP 0.2 give red at alpha 0.06 +
            // 0.5 × 0.26 = 0.19. At rest, the bloom is emerald at alpha 0.08.
            declineP > answerP -> DeclineRed.copy(alpha = 0.06f + declineP * 0.26f)
            else -> emerald.copy(alpha = 0.08f + answerP * 0.26f)
        }
        // The gradient runs from fully transparent at the top to moodColor at the bottom, so the
        // bloom gathers near the buttons.
        Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color.Transparent, moodColor)),
        ))

        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the weight-1 spacer below share the leftover height 0.7 to 1,
            // placing the caller block a little above centre.
            Spacer(Modifier.weight(0.7f))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (video) Icons.Filled.Videocam else Icons.Filled.Call,
                    null, Modifier.size(16.dp), tint = emerald,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (video) "Incoming video call" else "Incoming voice call",
                    color = emerald, fontSize = 15.sp, fontFamily = FontFamily.Monospace,
                )
            }

            Spacer(Modifier.height(26.dp))

            // pulsing rings behind a round avatar
            Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    // The three rings are offset by a third of a cycle each (0, 0.33 and 0.67
                    // added to ringsT, wrapped at 1). Each ring grows from 55% to 100% of the
                    // half-size (60.5dp to 110dp in this 220dp box) while its alpha falls from
                    // 0.35 to 0.
                    repeat(3) { i ->
                        val phase = (ringsT + i / 3f) % 1f
                        drawCircle(
                            color = emerald.copy(alpha = 0.35f * (1f - phase)),
                            radius = size.minDimension / 2f * (0.55f + phase * 0.45f),
                            style = Stroke(width = 2.dp.toPx()),
                        )
                    }
                }
                // The 120dp avatar has a 60dp radius, so each ring emerges from just behind its
                // edge.
                Avatar(
                    contact.name, contact.initials, contact.color,
                    contact.avatar, size = 120.dp,
                )
            }

            Spacer(Modifier.height(18.dp))
            Text(contact.name, color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // Fixed subtitle under the caller's name; it does not come from contact.
            Text("Leon Community", color = textMuted, fontSize = 13.sp)

            Spacer(Modifier.weight(1f))

            // SpaceEvenly places Decline on the left and Answer on the right. Bottom alignment
            // keeps them level even though only Answer draws an idle pulse.
            Row(
                Modifier.fillMaxWidth().padding(bottom = 40.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Bottom,
            ) {
                // dimmed = answerP fades this button out as Answer is pulled. The Answer button
                // below gets declineP the same way.
                SwipeCallButton(
                    icon = Icons.Filled.CallEnd, desc = "Decline", color = DeclineRed,
                    iconTint = Color.White, label = "Decline", pulse = false,
                    enabled = !done, dimmed = answerP, onProgress = { declineP = it },
                    onFire = { if (!done) { done = true; onDecline() } },
                )
                SwipeCallButton(
                    icon = if (video) Icons.Filled.Videocam else Icons.Filled.Call,
                    desc = "Answer", color = emerald,
                    iconTint = emeraldInk, label = "Answer", pulse = true,
                    enabled = !done, dimmed = declineP, onProgress = { answerP = it },
                    onFire = { if (!done) { done = true; onAnswer() } },
                )
            }
        }
    }
}

/**
 * Draggable round button.
 */
@Composable
private fun SwipeCallButton(
    icon: ImageVector,
    desc: String,
    color: Color,
    iconTint: Color,
    label: String,
    pulse: Boolean,
    enabled: Boolean,
    dimmed: Float,                    // how much the OTHER button is being pulled
    onProgress: (Float) -> Unit,
    onFire: () -> Unit,
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current

    // All gesture maths works in pixels. The thumb can travel up to 80dp from rest and arms at
    // 64dp, so the last 16dp of travel is armed slack.
    val size = 72.dp
    val maxDrag = 80.dp                                // how far the button can travel
    val maxPx = with(density) { maxDrag.toPx() }
    val armPx = with(density) { 64.dp.toPx() }         // past this, release commits

    // Holds the thumb's displacement from its rest centre, in pixels. Being animatable lets drags
    // snap it and releases spring it home.
    val offset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val armed = remember { mutableStateOf(false) }
    val fired = remember { mutableStateOf(false) }
    // Set only on commit. It grows the trail bubble and the thumb and fades the thumb over 260 ms.
    val pop = remember { Animatable(0f) }               // 0 → 1 burst on commit

    val dist = offset.value.getDistance()
    // Progress is distance over the arm radius, capped at 1. Example: a 32dp pull gives 0.5, and
    // anything from 64dp to the 80dp limit gives 1.
    val progress = (dist / armPx).coerceIn(0f, 1f)
    // Relaunches whenever progress changes, pushing each new value to the parent, which uses it
    // for the bloom and for the other button's dimming.
    LaunchedEffect(progress) { onProgress(progress) }

    val idle = rememberInfiniteTransition(label = "idle")
    val idleT by idle.animateFloat(
        0f, 1f, infiniteRepeatable(tween(1600, easing = LinearEasing)), label = "wave",
    )

    // The whole button, label included, fades 1.4 times as fast as the other button's progress. At
    // 0.5 the alpha is 0.3, and from about 0.71 it is fully hidden.
    Column(
        Modifier.graphicsLayer { alpha = (1f - dimmed * 1.4f).coerceIn(0f, 1f) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {
            // idle pulse behind the button, and the halo + trail once it is dragged
            Canvas(Modifier.requiredSize(maxDrag * 2 + size + 40.dp)) {
                // requiredSize lays the Canvas out at 272dp (80 × 2 + 72 + 40), overflowing the
                // 72dp box it is centred in. So center is the thumb's rest centre, with room
                // around it for the drag.
                val c = center
                // The local val size (72dp) shadows DrawScope.size here, so r is 36dp.
                val r = size.toPx() / 2f
                // The idle pulse shows only on a pulsing button that is at rest and has not fired.
                // Its two rings, half a cycle apart, grow from r to r + 26dp.
                if (pulse && dist == 0f && !fired.value) {
                    repeat(2) { i ->
                        val phase = (idleT + i / 2f) % 1f
                        drawCircle(
                            color = color.copy(alpha = 0.3f * (1f - phase)),
                            radius = r + 26.dp.toPx() * phase,
                            center = c, style = Stroke(2.dp.toPx()),
                        )
                    }
                }
                // The halo radius is r + armPx = 100dp, marking where release commits. The trail
                // bubble grows with distance, reaching 116dp at full travel plus up to 40dp more
                // from pop.
                if (dist > 0f || fired.value) {
                    // armed halo — brightens as you commit
                    drawCircle(color.copy(alpha = 0.10f + progress * 0.18f), r + armPx, c)
                    drawCircle(
                        color.copy(alpha = 0.30f + progress * 0.5f), r + armPx,
                        c, style = Stroke(1.5.dp.toPx()),
                    )
                    // trail bubble under the thumb
                    drawCircle(
                        color.copy(alpha = 0.22f + progress * 0.25f),
                        radius = r + dist + pop.value * 40.dp.toPx(), center = c,
                    )
                }
            }

            // The thumb is moved by the offset modifier, while the Canvas stays put. The halo
            // therefore stays centred on the rest position as the thumb moves inside it.
            Box(
                Modifier
                    .offset { IntOffset(offset.value.x.roundToInt(), offset.value.y.roundToInt()) }
                    .graphicsLayer {
                        // Example: full progress with no pop scales the thumb to 1.12. After
                        // commit it reaches 1.37 at alpha 0.4.
                        val s = 1f + progress * 0.12f + pop.value * 0.25f
                        scaleX = s; scaleY = s
                        alpha = 1f - pop.value * 0.6f
                    }
                    .size(size)
                    .clip(CircleShape)
                    .background(color)
                    .pointerInput(enabled) {
                        // Keying on enabled restarts this block when done flips. The early return
                        // then leaves a disabled button with no drag handling.
                        if (!enabled) return@pointerInput
                        detectDragGestures(
                            onDragStart = {
                                scope.launch { offset.stop() }     // grab mid-return cleanly
                            },
                            onDrag = { change, drag ->
                                change.consume()
                                scope.launch {
                                    // Each drag delta adds to the current offset, then is clamped
                                    // onto the 80dp circle. Example: with maxPx 100, a raw (120,
                                    // 0) becomes (100, 0).
                                    val raw = offset.value + drag
                                    val d = raw.getDistance()
                                    val target = if (d > maxPx) raw * (maxPx / d) else raw
                                    // instant follow — a spring here makes the
                                    // thumb lag a half-beat behind the finger
                                    offset.snapTo(target)
                                    // Haptic feedback fires only on the transition into the armed
                                    // state. Moving back out and in again triggers it again.
                                    val nowArmed = target.getDistance() >= armPx
                                    if (nowArmed && !armed.value) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    armed.value = nowArmed
                                }
                            },
                            onDragEnd = {
                                if (armed.value && !fired.value) {
                                    // fired blocks a second commit. The offset is left where it
                                    // was released, so the committed thumb stays out while pop
                                    // plays.
                                    fired.value = true
                                    scope.launch { pop.animateTo(1f, tween(260)) }
                                    onFire()
                                } else {
                                    // Releasing short of the arm radius disarms and springs the
                                    // thumb home. As it returns, progress falls back to 0 and is
                                    // reported to the parent.
                                    armed.value = false
                                    scope.launch { offset.animateTo(Offset.Zero, spring(dampingRatio = 0.7f, stiffness = 300f)) }
                                }
                            },
                            onDragCancel = {
                                armed.value = false
                                scope.launch { offset.animateTo(Offset.Zero, spring()) }
                            },
                        )
                    }
                    .pointerInput(enabled) {
                        // drag is the primary gesture; a tap just snaps the
                        // button home
                        if (!enabled) return@pointerInput
                        // A tap on the thumb sends it home with a slightly bouncier spring than
                        // the one used on release.
                        detectTapGestures { scope.launch { offset.animateTo(Offset.Zero, spring(dampingRatio = 0.62f, stiffness = 260f)) } }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The icon tilts from 0 to −18 degrees as progress goes from 0 to 1.
                Icon(
                    icon, desc, Modifier.size(30.dp)
                        .graphicsLayer { rotationZ = progress * -18f }, // tilts a touch toward release
                    tint = iconTint,
                )
            }
        }
        // The label reads "Swipe to …" until armed, then "Release to …" in the button's colour,
        // using the lower-cased label.
        Spacer(Modifier.height(12.dp))
        // only the text swaps when you're about to commit
        Text(
            if (armed.value) "Release to ${label.lowercase()}" else "Swipe to ${label.lowercase()}",
            color = if (armed.value) color else textMuted,
            fontSize = 12.sp, fontWeight = if (armed.value) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * From API 31 the default vibrator comes from VibratorManager, and older devices use the legacy
 * service. Either safe cast yields null when no matching service is returned, and callers then
 * skip vibration.
 */
private fun vibratorOf(ctx: Context): Vibrator? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
