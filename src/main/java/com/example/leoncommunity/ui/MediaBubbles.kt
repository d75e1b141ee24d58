/*
 * Renders chat bubbles for voice notes and round video notes, plus a floating video circle and a
 * voice autoplay queue, all reading and driving the shared VoicePlayer state. VoiceBubble draws
 * waveform bars from the message, or from the audio file when those bars are flat, and sends play,
 * pause and seek taps through toggleVoiceBubble. VideoNoteBubble grows while its note plays and
 * attaches a VideoSurface only while mostly on screen, setting VoicePlayer.bubbleShowing;
 * FloatingVideoNote renders only while that flag is false. VoiceQueue installs VoicePlayer.next so
 * that a finished note starts the chat's next voice message.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.VoicePlayer
import com.example.leoncommunity.media.Waveform
import com.example.leoncommunity.ui.theme.ThemeState
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Truncates to whole seconds and clamps negatives to zero; minutes are not capped, so 125400 ms
 * gives "2:05" and 3700000 ms gives "61:40".
 */
fun formatDuration(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/** Waveform + play/pause for voice notes. Uses the shared [VoicePlayer]. */
@Composable
fun VoiceBubble(
    key: Long,
    media: String?,
    localFile: File?,
    durationMs: Long,
    waveform: List<Int>,
    mine: Boolean,
    uploadProgress: Float? = null,
    title: String = "Voice message",
    /** While uploading - 'upload will start when network is available' instead of a percentage. */
    uploadWaiting: Boolean = false,
    /** Tap on the button of an own upload: cancel while uploading, retry otherwise. */
    onUploadTap: (() -> Unit)? = null,
    uploadNote: String? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flags are remembered per key, so a bubble reused for another message starts clean; the
    // MutableState objects themselves go to toggleVoiceBubble so its coroutine can update them.
    val loadingState = remember(key) { mutableStateOf(false) }
    val failedState = remember(key) { mutableStateOf(false) }
    val loading by loadingState
    val failed by failedState
    // Bars arrive with the message. If they are flat, extract real ones from
    // the audio file instead.
    var bars by remember(key, waveform) { mutableStateOf(waveform) }
    // needsBars is true when Waveform.isFlat reports the current bars as flat, and then turns
    // false once the extracted bars replace them.
    val needsBars = Waveform.isFlat(bars)
    // The remote media is requested only when bars must be extracted and no local file exists;
    // otherwise rememberMedia gets null and false.
    val cached = rememberMedia(
        if (needsBars && localFile == null) media else null,
        needsBars && localFile == null
    )
    // The effect restarts when cached.file arrives and prefers the local file. Loading runs on the
    // IO dispatcher, and an empty result keeps the existing bars.
    LaunchedEffect(key, needsBars, cached.file, localFile) {
        val resolved = localFile ?: cached.file
        if (!needsBars || resolved == null) return@LaunchedEffect
        val real = withContext(Dispatchers.IO) { Waveform.load(resolved) }
        if (real.isNotEmpty()) bars = real
    }

    val current = VoicePlayer.isCurrent(key)
    val playing = current && VoicePlayer.playing
    // Only the bubble VoicePlayer reports as current shows progress; the duration is floored at 1
    // so it never divides by zero, and position 15000 of 60000 gives 0.25.
    val progress = if (current) {
        (VoicePlayer.positionMs.toFloat() / VoicePlayer.durationMs.coerceAtLeast(1))
            .coerceIn(0f, 1f)
    } else 0f

    // seek is a 0..1 fraction of the waveform width; a null seek means a plain play or pause.
    fun toggle(seek: Float? = null) =
        toggleVoiceBubble(current, scope, loadingState, localFile, context, key, title, media, failedState, seek)

    val palette = ThemeState.palette
    // In a dark theme the own-bubble play button is a translucent white chip;
    // otherwise own bubbles use the accent and other bubbles emerald.
    val btnBg = if (mine) { if (palette.isDark) Color(0x33FFFFFF) else palette.accent }
                else com.example.leoncommunity.ui.theme.emerald
    val btnFg = if (mine && palette.isDark) androidx.compose.ui.graphics.Color.White
                else com.example.leoncommunity.ui.theme.emeraldInk
    val barPlayed = if (mine) { if (palette.isDark) com.example.leoncommunity.ui.theme.mineText else palette.accent }
                    else com.example.leoncommunity.ui.theme.emerald
    // Unplayed bars are the played colour at 35% alpha on both sides.
    val barUnplayed = (if (mine) barPlayed.copy(alpha = 0.35f) else barPlayed.copy(alpha = 0.35f))

    Row(Modifier.padding(horizontal = 2.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(btnBg).clickable {
                // When an upload handler is given, taps go only to it and never start playback.
                if (onUploadTap != null) onUploadTap() else toggle()
            },
            contentAlignment = Alignment.Center
        ) {
            // Branch order matters: a retry icon wins whenever there is a handler but no progress,
            // even if uploadWaiting is set; the waiting spinner comes before the ring; the loading
            // spinner only shows when no upload state applies.
            when {
                onUploadTap != null && uploadProgress == null ->
                    Icon(Icons.Filled.Refresh, "Retry", Modifier.size(24.dp), tint = btnFg)
                uploadWaiting ->
                    CircularProgressIndicator(Modifier.size(24.dp), color = btnFg, strokeWidth = 2.dp)
                uploadProgress != null -> Box(contentAlignment = Alignment.Center) {
                    // The number inside the ring is drawn only when no cancel icon occupies the
                    // centre.
                    PercentRing(uploadProgress, 30.dp, btnFg, 2.5.dp, onUploadTap == null)
                    if (onUploadTap != null) Icon(
                        Icons.Filled.Close, "Cancel", Modifier.size(16.dp), tint = btnFg
                    )
                }
                loading -> CircularProgressIndicator(Modifier.size(22.dp), color = btnFg, strokeWidth = 2.dp)
                else -> Icon(
                    if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (playing) "Pause" else "Play", Modifier.size(26.dp), tint = btnFg
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.Top) {
            // Empty bars fall back to a flat placeholder.
            val drawBars = if (bars.isEmpty()) List(48) { 3 } else bars
            Canvas(
                Modifier
                    .width(170.dp)
                    .height(30.dp)
                    .pointerInput(key, uploadProgress == null, current) {
                        // Tapping the waveform seeks to that position.
                        detectTapGestures { offset -> if (uploadProgress == null) toggle(offset.x / size.width) }
                    }
            ) {
                val n = drawBars.size
                val gap = 2.dp.toPx()
                // Gaps are taken out first and the rest is split evenly: 340 px wide, 48 bars and
                // 4 px gaps give (340 - 188) / 48 ≈ 3.17 px. The 1 px floor means very many bars
                // overflow the canvas instead of shrinking further.
                val barW = ((size.width - gap * (n - 1)) / n).coerceAtLeast(1f)
                drawBars.forEachIndexed { i, b ->
                    val h = size.height * (0.12f + (b.coerceIn(0, 31) / 31f) * 0.88f)
                    // A bar counts as played when its centre is at or before the progress, so 48
                    // bars at progress 0.25 colour bars 0 to 11.
                    val played = (i + 0.5f) / n <= progress
                    drawRoundRect(
                        color = if (played) barPlayed else barUnplayed,
                        topLeft = Offset(i * (barW + gap), (size.height - h) / 2),
                        size = androidx.compose.ui.geometry.Size(barW, h),
                        cornerRadius = CornerRadius(barW / 2, barW / 2)
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            Text(
                when {
                    failed -> "Couldn't load"
                    current -> formatDuration(VoicePlayer.positionMs) +
                        (if (VoicePlayer.speed == 1f) "" else "  ·  ${speedLabel(VoicePlayer.speed)}")
                    onUploadTap != null && uploadProgress != null ->
                        formatDuration(durationMs) + "  ·  " +
                            if (uploadWaiting) (uploadNote ?: "waiting for network")
                            else "${(uploadProgress * 100).toInt().coerceIn(0, 100)}%"
                    else -> formatDuration(durationMs)
                },
                color = if (mine) com.example.leoncommunity.ui.theme.mineMuted
                        else com.example.leoncommunity.ui.theme.textMuted,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * 1 and 1.5 match exactly; any other speed is truncated to an integer, so 2f gives "2x" and 1.25f
 * gives "1x".
 */
fun speedLabel(s: Float) = when (s) { 1f -> "1x"; 1.5f -> "1.5x"; else -> "${s.toInt()}x" }

/** Round video note: tap to inline-expand and play in the player. */
@Composable
fun VideoNoteBubble(
    key: Long,
    media: String?,
    localFile: File?,
    durationMs: Long,
    uploadProgress: Float? = null,
    title: String = ""
) {
    val context = LocalContext.current
    var file by remember(key) { mutableStateOf(localFile) }
    var thumb by remember(key) { mutableStateOf<Bitmap?>(null) }
    var videoW by remember(key) { mutableStateOf(0) }
    var videoH by remember(key) { mutableStateOf(0) }
    // If no file is known it is resolved on IO first; thumbnail then receives three setters for
    // the frame, width and height. Any exception leaves thumb null and the sizes at 0, which also
    // makes applyCenterCrop skip its transform.
    LaunchedEffect(key, media) {
        try {
            val f = file ?: withContext(Dispatchers.IO) { Waveform.resolve(context, media) }
            file = f
            withContext(Dispatchers.IO) {
                Waveform.thumbnail(f, { thumb = it }, { videoW = it }, { videoH = it })
            }
        } catch (e: Exception) {
            // keep the placeholder when the file or its frame can't be loaded
        }
    }
    // Active only while the player holds this key and is playing video, not audio.
    val active = VoicePlayer.key == key && VoicePlayer.isVideo
    // Small circle; grows towards the screen width while this note plays.
    val targetSize = if (!active) 220.dp
               else (LocalConfiguration.current.screenWidthDp.dp - 28.dp).coerceIn(220.dp, 380.dp)
    val grow by animateDpAsState(targetSize, tween(260, easing = FastOutSlowInEasing), label = "vnote")

    // The player has one shared surface. Only the playing bubble that is mostly
    // on screen shows it; when scrolled away it falls back to the thumbnail.
    var visible by remember(key) { mutableStateOf(false) }
    // Owning the surface needs both playback of this note and at least 45% of the bubble's height
    // on screen.
    val ownsSurface = active && visible
    // The same object identifies this bubble in both attachSurface and detachSurface calls.
    val surfaceOwner = remember(key) { Any() }
    // onDispose captures the ownsSurface value of the effect that ran, so only an instance that
    // set the flag to true clears it when ownership ends or the bubble leaves.
    DisposableEffect(ownsSurface) {
        if (ownsSurface) VoicePlayer.bubbleShowing = true
        onDispose { if (ownsSurface) VoicePlayer.bubbleShowing = false }
    }

    Box(
        Modifier
            .size(grow)
            .onGloballyPositioned { c ->
                val r = c.boundsInWindow()
                // boundsInWindow is clipped to the window, so a 220 dp circle counts as visible
                // once at least 99 dp of its height is shown.
                visible = c.isAttached && r.width > 0 && r.height >= c.size.height * 0.45f
            }
            .clip(CircleShape)
            .background(com.example.leoncommunity.ui.theme.surfaceVariantDark)
            // While playing, consume gestures so they don't reach the list underneath.
            .pointerInput(active) {
                // Each gesture's changes are consumed until every pointer is lifted, then the next
                // gesture starts.
                if (active) awaitEachGesture { while (true) {
                    val e = awaitPointerEvent()
                    e.changes.forEach { it.consume() }
                    if (e.changes.all { !it.pressed }) break
                } }
            }
            .clickable(enabled = uploadProgress == null && file != null) {
                // The first tap starts the note with autoOpenVideo set; later taps only pause or
                // resume.
                if (!active) file?.let { VoicePlayer.play(context, key, it, title, autoOpenVideo = true) }
                else VoicePlayer.toggle()
            },
        contentAlignment = Alignment.Center
    ) {
        // The thumbnail stays underneath as the backdrop; the surface covers it only while this
        // bubble owns it.
        thumb?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // The bubble passes priority 2 to attachSurface, while the floating circle passes 1.
        if (ownsSurface) VideoSurface(surfaceOwner, videoW, videoH, 2)
        if (uploadProgress != null) {
            Canvas(Modifier.fillMaxSize()) {
                // A 4 dp stroke is inset by half its width so the arc stays inside the circle; it
                // sweeps clockwise from 12 o'clock, which is -90°.
                val s = 4.dp.toPx()
                drawArc(com.example.leoncommunity.ui.theme.emerald, -90f, 360f * uploadProgress,
                        false, Offset(s / 2, s / 2),
                        androidx.compose.ui.geometry.Size(size.width - s, size.height - s),
                        style = Stroke(width = s, cap = StrokeCap.Round))
            }
        } else if (active) {
            val frac = (VoicePlayer.positionMs.toFloat() / VoicePlayer.durationMs.coerceAtLeast(1))
                .coerceIn(0f, 1f)
            Canvas(Modifier.fillMaxSize()) {
                // Progress: a light track, the played arc in white, and a knob
                // marking the head.
                val s = 3.dp.toPx()
                val m = 10.dp.toPx()
                // The track is inset 10 dp so the knob is not clipped; a 220 dp circle gives a 100
                // dp radius.
                val r = (size.width / 2f) - m
                drawCircle(Color.White.copy(alpha = 0.28f), radius = r,
                    style = Stroke(width = s))
                drawArc(Color.White, -90f, 360f * frac, false, Offset(m, m),
                    androidx.compose.ui.geometry.Size(2 * r, 2 * r),
                    style = Stroke(width = s, cap = StrokeCap.Round))
                // The knob angle starts at 12 o'clock, so frac 0.25 gives 0 rad and puts the knob
                // at 3 o'clock.
                val ang = Math.toRadians(-90.0 + 360.0 * frac)
                drawCircle(
                    Color.White, radius = 7.dp.toPx(),
                    center = Offset(
                        center.x + r * kotlin.math.cos(ang).toFloat(),
                        center.y + r * kotlin.math.sin(ang).toFloat()
                    )
                )
            }
        }
        // The play overlay shows when idle or paused and is hidden during upload; a spinner
        // replaces the icon until the file is resolved.
        if ((!active || !VoicePlayer.playing) && uploadProgress == null) {
            Box(Modifier.size(52.dp).clip(CircleShape).background(Color(0x88000000)),
                contentAlignment = Alignment.Center) {
                // file stays null until the effect above resolves it, which is also when the
                // clickable becomes enabled.
                if (file == null) CircularProgressIndicator(
                    Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                else Icon(Icons.Filled.PlayArrow, null, Modifier.size(30.dp), tint = Color.White)
            }
        }
        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp).clip(CircleShape)
            .background(Color(0x88000000)).padding(horizontal = 8.dp, vertical = 2.dp)) {
            Text(
                if (active) formatDuration(VoicePlayer.positionMs) else formatDuration(durationMs),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/** TextureView showing the shared player's video, center-cropped to the view. */
@Composable
private fun VideoSurface(owner: Any, videoW: Int, videoH: Int, priority: Int) {
    AndroidView(
        factory = { ctx -> TextureView(ctx).also { view ->
            view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                    applyCenterCrop(view, width, height, videoW, videoH)
                    VoicePlayer.attachSurface(owner, Surface(texture), priority)
                }

                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                    applyCenterCrop(view, width, height, videoW, videoH)
                }

                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                    VoicePlayer.detachSurface(owner)
                    return true
                }

                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
            }
        } },
        modifier = Modifier.fillMaxSize()
    )
}

/**
 * Floating draggable circle showing the playing video note while its bubble
 * is not on screen; a tap calls [onOpen].
 */
@Composable
fun FloatingVideoNote(onOpen: (Long, Long) -> Unit) {
    // Renders nothing unless a video note is loaded and no bubble currently owns the surface.
    if (!VoicePlayer.isVideo || VoicePlayer.key == null || VoicePlayer.bubbleShowing) return
    // This owner identity differs from any bubble's, so its surface attaches and detaches
    // independently.
    val surface = remember { Any() }
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val pipSize = 118.dp
        val sizePx = with(density) { pipSize.toPx() }
        val margin = with(density) { 12.dp.toPx() }
        // These are the largest offsets that keep the circle a margin away from the right and
        // bottom edges.
        val maxX = constraints.maxWidth - sizePx - margin
        val maxY = constraints.maxHeight - sizePx - margin
        // The circle starts at the bottom-right, 84 dp above the lowest position; it is remembered
        // once, so later constraint changes do not move it.
        val pos = remember {
            Animatable(Offset(maxX, maxY - with(density) { 84.dp.toPx() }), Offset.VectorConverter)
        }
        Box(
            Modifier
                .offset { IntOffset(pos.value.x.roundToInt(), pos.value.y.roundToInt()) }
                .size(pipSize)
                .shadow(10.dp, CircleShape)
                .clip(CircleShape)
                .background(Color.Black)
                .pointerInput(maxX, maxY) {
                    detectDragGestures(
                        onDrag = { change, d ->
                            change.consume()
                            scope.launch {
                                // Each delta is applied with snapTo and clamped;
                                // coerceAtLeast(margin) keeps the range valid when the container
                                // is smaller than the circle, where coerceIn would otherwise get
                                // min > max.
                                pos.snapTo(Offset(
                                    (pos.value.x + d.x).coerceIn(margin, maxX.coerceAtLeast(margin)),
                                    (pos.value.y + d.y).coerceIn(margin, maxY.coerceAtLeast(margin))
                                ))
                            }
                        },
                        onDragEnd = {
                            // settle at the nearer side
                            val x = if (pos.value.x + sizePx / 2 > (maxX + sizePx + margin) / 2) maxX else margin
                            scope.launch { pos.animateTo(Offset(x, pos.value.y)) }
                        }
                    )
                }
                .clickable {
                    // Values are read at tap time; nothing happens until setChat has recorded a
                    // chat.
                    val chat = VoicePlayer.chatId
                    val playingKey = VoicePlayer.key
                    if (chat != null && playingKey != null) onOpen(chat, playingKey)
                },
            contentAlignment = Alignment.Center
        ) {
            VideoSurface(surface, VoicePlayer.videoW, VoicePlayer.videoH, 1)
            // The same floored-duration fraction as the bubbles, drawn as a thin ring at the edge.
            val frac = (VoicePlayer.positionMs.toFloat() / VoicePlayer.durationMs.coerceAtLeast(1)).coerceIn(0f, 1f)
            Canvas(Modifier.fillMaxSize()) {
                val s = 3.dp.toPx()
                drawArc(Color.White, -90f, 360f * frac, false, Offset(s / 2, s / 2),
                    androidx.compose.ui.geometry.Size(size.width - s, size.height - s),
                    style = Stroke(width = s, cap = StrokeCap.Round))
            }
            if (!VoicePlayer.playing) Box(Modifier.size(40.dp).clip(CircleShape).background(Color(0x88000000)),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Filled.PlayArrow, null, Modifier.size(24.dp), tint = Color.White) }
        }
    }
}

/** Plays the chat's following voice notes one after another once the current one finishes. */
@Composable
fun VoiceQueue(messages: List<Message>, peerName: String, chatId: Long) {
    // The handler stored in VoicePlayer.next captures the application context rather than the
    // composition's context.
    val context = LocalContext.current.applicationContext

    // The long-lived handler reads the newest message list through this state instead of the list
    // seen at install time.
    val latest by rememberUpdatedState(messages)
    val current = VoicePlayer.key
    LaunchedEffect(current) {
        // When the playing key belongs to this chat, the player is tagged with the chat id and
        // peer name that FloatingVideoNote later uses to open it.
        if (current != null && latest.any { it.id == current }) VoicePlayer.setChat(chatId, peerName)
    }
    DisposableEffect(Unit) {
        // Keep the handler of another chat that is still playing so it can take over.
        val previous = if (VoicePlayer.key != null && VoicePlayer.chatId != chatId) VoicePlayer.next else null
        // For [v1, text, v2], finishing v1 plays v2; finishing v2, or a key not in the list, hands
        // over to the previous handler if there is one.
        val mine: suspend (Long) -> Unit = { finished ->
            val list = latest
            val index = list.indexOfFirst { it.id == finished }
            val following = if (index >= 0) list.drop(index + 1).firstOrNull { it.kind == "voice" } else null
            if (following != null) {
                val f = withContext(Dispatchers.IO) { Waveform.resolve(context, following.media) }
                // A queued note starts from the beginning, with null passed as its seek.
                VoicePlayer.play(context, following.id, f, peerName, null)
            } else previous?.invoke(finished)
        }
        VoicePlayer.next = mine
        onDispose {
            // The handler is restored only if this one is still installed and the player is not on
            // this chat; while this chat keeps playing, the queue keeps running after the screen
            // leaves.
            if (VoicePlayer.next === mine && VoicePlayer.chatId != chatId) VoicePlayer.next = previous
        }
    }
}

/** Scales the TextureView so the video fills it, cropping the overflow around the center. */
internal fun applyCenterCrop(tv: TextureView, ww: Int, hh: Int, vw: Int, vh: Int) {
    // Any zero size, such as video dimensions not yet reported, leaves the current transform
    // unchanged.
    if (ww == 0 || hh == 0 || vw == 0 || vh == 0) return
    val viewAspect = ww / hh.toFloat()
    val videoAspect = vw / vh.toFloat()
    val m = Matrix()
    // The texture is stretched to the view, so scaling one axis by the aspect ratio restores
    // proportions: a 1280x720 video in a 300x300 view scales x by about 1.78, cropping about 117
    // px per side.
    if (videoAspect > viewAspect) {
        // wider video: stretch horizontally, the sides are cropped
        val s = videoAspect / viewAspect
        m.setScale(s, 1f, ww / 2f, hh / 2f)
    } else {
        // A taller video scales y instead; 720x1280 in a square view is scaled 1.78 vertically
        // about the centre.
        val s = viewAspect / videoAspect
        m.setScale(1f, s, ww / 2f, hh / 2f)
    }
    tv.setTransform(m)
}

/** A ring filled to [progress] (0..1) from 12 o'clock, with the percentage inside when [showLabel]. */
@Composable
fun PercentRing(progress: Float, size: androidx.compose.ui.unit.Dp, color: Color, stroke: androidx.compose.ui.unit.Dp, showLabel: Boolean) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val s = stroke.toPx()
            // The track is a full circle at 30% alpha; the progress arc on top starts at 12
            // o'clock and is clamped to 0..1.
            drawArc(color.copy(alpha = 0.3f), 0f, 360f, false, Offset(s / 2, s / 2),
                androidx.compose.ui.geometry.Size(this.size.width - s, this.size.height - s), style = Stroke(width = s))
            drawArc(color, -90f, 360f * progress.coerceIn(0f, 1f), false, Offset(s / 2, s / 2),
                androidx.compose.ui.geometry.Size(this.size.width - s, this.size.height - s), style = Stroke(width = s, cap = StrokeCap.Round))
        }
        // The label shows the truncated percentage without a percent sign.
        if (showLabel) Text("${(progress * 100).toInt().coerceIn(0, 100)}", color = color, fontSize = 9.sp)
    }
}

internal fun toggleVoiceBubble(
    current: Boolean,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    localFile: File?,
    context: Context,
    key: Long,
    title: String,
    media: String?,
    failed: MutableState<Boolean>,
    seek: Float? = null,
) {
    // On the current note, a seek while playing keeps playing, a seek while paused also resumes,
    // and a plain tap toggles.
    if (current) {
        if (seek != null) { VoicePlayer.seekTo(seek); if (VoicePlayer.playing) return }
        VoicePlayer.toggle(); return
    }
    // This guard drops taps while a resolve is in flight, so only one launch runs at a time.
    if (loading.value) return
    loading.value = true
    scope.launch {
        try {
            // Any exception from resolving or starting playback marks the bubble failed; finally
            // always clears the spinner.
            val res = localFile ?: withContext(Dispatchers.IO) { Waveform.resolve(context, media) }
            VoicePlayer.play(context, key, res, title, seek)
            // A successful start clears an earlier failure message.
            failed.value = false
        } catch (e: Exception) { failed.value = true } finally { loading.value = false }
    }
}
