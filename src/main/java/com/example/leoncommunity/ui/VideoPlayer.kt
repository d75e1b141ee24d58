/*
 * Plays a local video file full screen and layers Compose controls over a platform VideoView that
 * is created inside AndroidView. The prepared and completion listeners write the MediaPlayer, the
 * duration and the playing flag into Compose state. A polling loop copies the playback position
 * into state for the slider and time label. A single pointerInput block sorts each touch into a
 * tap, a vertical drag or a hold; the drag feeds the dragY Animatable, which then drives the
 * video's offset and scale and the scrim's alpha. The overlays read this shared state, and several
 * MutableState objects are passed whole to the helper functions toggle, setPlayerSpeed,
 * closeVideoPlayer and toPip.
 */
package com.example.leoncommunity.ui

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.leoncommunity.ui.theme.Emerald
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fullscreen player for a local file: a native [VideoView] filling the screen and
 * controls that auto-hide while playing. Drag vertically to dismiss, hold to
 * fast-forward at 2x. Close sits at the top-left of the top bar.
 */
@Composable
fun VideoPlayer(
    file: File,
    title: String,
    subtitle: String,
    caption: String?,
    onClose: () -> Unit,
    onShare: () -> Unit,
    onSave: () -> Unit,
    /** Minimize, carrying the resume position (ms) and whether it was playing.
     *  Null hides the minimize control. */
    onPip: ((resumeMs: Int, wasPlaying: Boolean) -> Unit)? = null,
    /** Where to start (ms), e.g. where the floating player had got to. */
    startMs: Int = 0,
) {
    // This scope is needed because the pointer handler runs in a restricted suspend scope that
    // cannot call the Animatable's suspend functions directly, so every drag step and release
    // animation is launched here.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The screen height in pixels sets the fling target on dismiss and is the divisor for the
    // scale and alpha falloff; for example, 800 dp at density 3 gives 2400 px.
    val screenH = density.run { LocalConfiguration.current.screenHeightDp.dp.toPx() }
    // Converted once per composition; 110 dp at density 3 gives a dismiss threshold of 330 px.
    val dismissAt = density.run { DISMISS_DP.dp.toPx() }
    val speedStep = density.run { SPEED_STEP_DP.dp.toPx() }
    // These states are kept as MutableState objects as well as delegated vars so that the
    // top-level helpers can read and write the same values that the UI observes.
    val videoViewState = remember { mutableStateOf<VideoView?>(null) }
    var videoView by videoViewState
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    var player by playerState
    // Starts true before the player is prepared, so the auto-hide timer is already running on
    // first show.
    val playingState = remember { mutableStateOf(true) }
    var playing by playingState
    // Position and duration are in milliseconds; duration stays 0 until prepared, and the slider
    // then shows 0 instead of dividing by zero.
    var position by remember { mutableIntStateOf(0) }
    var duration by remember { mutableIntStateOf(0) }
    var chromeVisible by remember { mutableStateOf(true) }
    // Non-null only while the long press is held -> shows the speed chip.
    var holdSpeed by remember { mutableStateOf<Float?>(null) }
    // Non-null while the user drags the slider; the handle follows the finger
    // and a single seekTo fires on release.
    var seeking by remember { mutableStateOf<Float?>(null) }
    // Vertical drag-to-dismiss: the player translates with the finger, the scrim
    // fades as it tracks, and a release past [dismissAt] closes (springs back otherwise).
    val dragY = remember { Animatable(0f) }

    /** Retime playback in place; ignored while paused or if the player rejects it. */
    fun setSpeed(speed: Float) = setPlayerSpeed(playerState, speed)

    // Resuming always restores normal speed.
    fun toggle() = toggle(videoViewState, playingState, playerState)

    // Both the close button and the end of a dismiss fling go through this function.
    fun close() = closeVideoPlayer(onClose, videoViewState)

    /**
     * Minimize: snapshot where we are and whether it was playing, stop this view,
     * then hand off.
     */
    fun toPip() = toPip({ at, was -> onPip?.invoke(at, was) }, onClose, videoViewState)

    // Back minimizes only when a minimize callback exists and the video is actually playing at
    // that moment; a paused or unprepared video closes instead.
    BackHandler { if (onPip != null && videoView?.isPlaying == true) toPip() else close() }

    // Poll position for the scrubber.
    LaunchedEffect(Unit) {
        // The loop lives as long as the composition and is cancelled with it, so it runs about
        // five times a second. It skips updates while the slider is held so that polling never
        // pulls the thumb out from under the finger.
        while (true) {
            videoView?.let { if (seeking == null) position = it.currentPosition }
            delay(200)
        }
    }
    // Auto-hide controls a few seconds after they show (only while playing).
    LaunchedEffect(chromeVisible, playing) {
        // Any change to either key cancels the pending delay and restarts it, so showing the
        // controls again resets the three seconds, and pausing cancels hiding altogether.
        if (chromeVisible && playing) {
            delay(3000)
            chromeVisible = false
        }
    }

    // The dark scrim fades as the player is dragged toward the dismiss point.
    val scrimAlpha = (1f - (kotlin.math.abs(dragY.value) / (screenH * 0.6f))).coerceIn(0f, 1f)

    // Example: with a 2400 px screen, a 720 px drag gives an alpha of 1 - 720/1440 = 0.5, and the
    // scrim clears fully at 1440 px.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = scrimAlpha))) {

        // Full-bleed player.
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    // The factory runs once for this AndroidView, so a later change to the file
                    // does not reload the view.
                    setVideoPath(file.absolutePath)
                    // The MediaPlayer is captured here for the speed helper, and the start offset
                    // is applied before start() so that playback resumes at that offset and does
                    // not begin at zero.
                    setOnPreparedListener {
                        player = it
                        duration = it.duration
                        if (startMs > 0) seekTo(startMs)
                        start()
                        playing = true
                    }
                    // On completion the play button and bars come back, and the auto-hide timer
                    // stops because playing is false; clearing holdSpeed also removes the speed
                    // chip if the video ends during a hold.
                    setOnCompletionListener { playing = false; chromeVisible = true; holdSpeed = null }
                    // The view is published to state so that the polling loop, the slider seek and
                    // the back handler can query it.
                    videoView = this
                }
            },
            onRelease = { it.stopPlayback() },
            modifier = Modifier
                .fillMaxSize()
                .align(Alignment.Center)
                .graphicsLayer {
                    // Scale shrinks by a quarter over a full screen of travel; a 600 px drag on a
                    // 2400 px screen gives 1 - 0.25 * 0.25 = 0.9375.
                    translationY = dragY.value
                    val s = 1f - (kotlin.math.abs(dragY.value) / screenH) * 0.25f
                    scaleX = s
                    scaleY = s
                }
                // One gesture owner for everything on the video:
                //  • TAP                      -> toggle controls
                //  • hold                     -> 2x while held, slide sideways to tune speed
                //  • vertical drag            -> dismiss (player follows the finger)
                .pointerInput(Unit) {
                    // Each pass handles one complete gesture from the first touch down until all
                    // pointers are up.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // Only vertical travel beyond the slop is checked below, so horizontal
                        // wiggle during the long-press wait still counts as a tap or a hold.
                        val slop = viewConfiguration.touchSlop
                        // 0 = lifted before the long-press timeout, 2 = vertical drag,
                        // null = still held when the timeout ran out.
                        val early = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                            // Staying 0 covers both a lift and the tracked pointer vanishing from
                            // the event; either case is treated as a tap.
                            var result = 0
                            while (true) {
                                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) break
                                if (kotlin.math.abs(change.position.y - down.position.y) > slop) {
                                    result = 2
                                    break
                                }
                            }
                            result
                        }
                        // A null result means the timeout expired with the finger still down and
                        // not moved vertically, so the gesture is a hold.
                        when (early) {
                            0 -> chromeVisible = !chromeVisible
                            2 -> {
                                // The last vertical offset is kept so that the release decision
                                // uses where the finger ended, not the animated value.
                                var vert = 0f
                                while (true) {
                                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                    if (!change.pressed) break
                                    val y = change.position.y - down.position.y
                                    vert = y
                                    // Each move launches a snap, not an animation, so the video
                                    // tracks the finger without lag; consuming the change keeps
                                    // other handlers from acting on it.
                                    scope.launch { dragY.snapTo(y) }
                                    change.consume()
                                }
                                // Example: at density 2.75 the threshold is 302.5 px, so releasing
                                // 350 px down flings the player a full screen height downward and
                                // then closes it, while releasing at 200 px springs it back.
                                if (kotlin.math.abs(vert) > dismissAt) {
                                    val target = if (vert > 0f) screenH else -screenH
                                    scope.launch {
                                        dragY.animateTo(target)
                                        close()
                                    }
                                } else {
                                    // Returning dragY to exactly 0 is also what brings back the
                                    // top and bottom bars, which stay hidden at any non-zero
                                    // offset.
                                    scope.launch { dragY.animateTo(0f) } // spring back
                                }
                            }
                            else -> if (playing) {
                                // A hold on a paused video does nothing; while playing, speed
                                // jumps to 2x right away, before any sideways movement.
                                holdSpeed = 2f
                                setSpeed(2f)
                                while (true) {
                                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                    if (!change.pressed) break
                                    change.consume()
                                    // Each [speedStep] of sideways travel shifts the speed by a quarter.
                                    val f = 2f + ((change.position.x - down.position.x) / speedStep).toInt() * 0.25f
                                    // The positive check rejects 0x at eight steps left, so the
                                    // slowest speed is 0.25x; the equality check keeps the player
                                    // from being retimed on every move within a step.
                                    if (f > 0f && f != holdSpeed) {
                                        holdSpeed = f
                                        setSpeed(f)
                                    }
                                }
                                // Runs on lift and also when the tracked pointer disappears, so
                                // the speed always returns to 1x at the end of a hold.
                                setSpeed(1f) // leave hold
                                holdSpeed = null
                            }
                        }
                    }
                },
        )

        // Speed chip while the long press is held.
        AnimatedVisibility(
            visible = holdSpeed != null,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x99000000))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Locale.ROOT keeps the decimal point a dot so the trims work: 2.5 becomes
                    // "2.5x", 2.0 becomes "2x" and 1.25 stays "1.25x". The 2f fallback fills the
                    // text while the chip fades out after holdSpeed is cleared.
                    Text(
                        text = "${"%.2f".format(Locale.ROOT, holdSpeed ?: 2f).trimEnd('0').trimEnd('.')}x",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        Icons.Filled.FastForward,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Slide sideways to change speed",
                    color = Color(0xCCFFFFFF),
                    fontSize = 12.sp,
                )
            }
        }

        // Central play/pause button.
        AnimatedVisibility(
            visible = chromeVisible || !playing,
            modifier = Modifier
                .align(Alignment.Center)
                .graphicsLayer {
                    // This uses the same transform as the video, so the button travels and shrinks
                    // with it during a drag.
                    translationY = dragY.value
                    val s = 1f - (kotlin.math.abs(dragY.value) / screenH) * 0.25f
                    scaleX = s
                    scaleY = s
                },
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(Color(0x66000000))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // The visible flag is set after toggling so that a tap that starts
                        // playback also brings the bars back.
                        toggle()
                        chromeVisible = true
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Keyed on playing, so the icon cross-fades whenever playback state flips,
                // including on completion.
                AnimatedContent(
                    targetState = playing,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "playpause",
                ) { isPlaying ->
                    Icon(
                        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        modifier = Modifier.size(30.dp),
                        tint = Color.White,
                    )
                }
            }
        }

        // Top bar: close, title, minimize, share, save.
        AnimatedVisibility(
            visible = chromeVisible && dragY.value == 0f,
            modifier = Modifier.align(Alignment.TopStart),
            enter = fadeIn(), exit = fadeOut(),
        ) {
                // The status bar padding goes inside the background so the dark strip extends
                // behind the status bar.
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0x88000000)).statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { close() }) {
                        Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
                    }
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(subtitle, color = Color(0xCCFFFFFF), fontSize = 12.sp)
                    }
                    // The minimize button appears only when a callback was supplied, which matches
                    // the back handler's condition.
                    if (onPip != null) {
                        IconButton(onClick = { toPip() }) {
                            Icon(Icons.Filled.PictureInPictureAlt, contentDescription = "Mini player", tint = Color.White)
                        }
                    }
                    IconButton(onClick = onShare) {
                        Icon(Icons.Filled.Share, contentDescription = "Share", tint = Color.White)
                    }
                    IconButton(onClick = onSave) {
                        Icon(Icons.Filled.Download, contentDescription = "Save", tint = Color.White)
                    }
                }
        }
        // Like the top bar, it hides as soon as a drag moves the player off zero.
        AnimatedVisibility(
            visible = chromeVisible && dragY.value == 0f,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(), exit = fadeOut(),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().background(Color(0x88000000)).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // A null, empty or whitespace-only caption adds no row.
                if (!caption.isNullOrBlank()) {
                    Text(
                        caption,
                        color = Color.White,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Start,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The slider works in the 0..1 fraction of the duration; for example, 50000 ms
                    // into a 200000 ms video puts the thumb at 0.25.
                    Slider(
                        // While dragging, show the finger-tracked value; otherwise
                        // follow playback. On release, seek once and clear.
                        value = seeking
                            ?: if (duration > 0) position.toFloat() / duration.toFloat() else 0f,
                        onValueChange = { f ->
                            seeking = f
                            chromeVisible = true
                        },
                        onValueChangeFinished = {
                            seeking?.let { f ->
                                videoView?.seekTo((f * duration).toInt())
                                // Position is read back right after seeking so that the thumb does
                                // not jump to the old polled value before the next poll.
                                position = videoView?.currentPosition ?: position
                            }
                            seeking = null
                        },
                        modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(
                            thumbColor = Color.White,
                            activeTrackColor = Emerald,
                            inactiveTrackColor = Color(0x55FFFFFF),
                        ),
                    )
                    Spacer(Modifier.width(10.dp))
                    // While dragging, the label previews the target time: 0.25 of 200000 ms shows
                    // 0:50.
                    val shownMs = seeking?.let { (it * duration).toInt() } ?: position
                    Text("${fmt(shownMs)} / ${fmt(duration)}", color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Minutes are not folded into hours, so 3700000 ms shows as "61:40", and a negative input clamps
 * to "0:00"; for example, 125400 ms becomes 125 s, which shows as "2:05".
 */
private fun fmt(ms: Int): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

// Drag distance that dismisses the player, and the sideways distance per speed
// step while holding.
private const val DISMISS_DP = 110
/**
 * Example: 48 dp at density 3 is 144 px of sideways travel per 0.25x step.
 */
private const val SPEED_STEP_DP = 48
