/*
 * Renders the one shared video surface in two layouts: a draggable, rounded thumbnail floating
 * over the app with overlay controls, and a black full-window frame sized to the video's aspect.
 * Both composables read playback state straight from the VideoPip object, such as active,
 * dimensions, position, duration, playing and ratio, and send every user action back through its
 * methods, so neither holds a player itself. PipSurface is the only bridge to the native view. The
 * thumbnail keeps its position in an Animatable and its expanded flag locally, and while expanded
 * it sets MusicPlayer.showMiniPlayer to false, restoring it when collapsed or removed.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout

import com.example.leoncommunity.MainActivity
import com.example.leoncommunity.media.MusicPlayer
import com.example.leoncommunity.media.VideoPip
import com.example.leoncommunity.ui.theme.Emerald

import kotlinx.coroutines.launch

/*
 * Miniature vidéo glissable, affichée dans l'application. Ne s'affiche que si la
 * présentation système ne prend pas la main (PiP ⇒ l'activité passe en `inPip`).
 *
 * Surface unique : la même surface sert à la miniature en coin et au plein écran.
 */

@Composable
private fun PipSurface(modifier: Modifier) {
    // Surface stable côté Compose ; on y rattache la vue de l'instance.
    AndroidView(
        factory = { context -> VideoPip.attachView(context) },
        modifier = modifier,
    )
}

/** Miniature vidéo glissable — visible seulement quand l'app est au premier plan. */
@Composable
fun FloatingVideoPip() {
    // Returning before any remember means the position and expanded state below are dropped
    // whenever the thumbnail disappears, so the next showing starts collapsed at the default
    // corner, and the DisposableEffect's onDispose puts the mini player back.
    if (!VideoPip.active || MainActivity.inPip) return
    // Scope tied to this composition: drag and snap coroutines launched from gesture callbacks are
    // cancelled when the thumbnail leaves.
    val scope = rememberCoroutineScope()

    // BoxWithConstraints supplies the available area in pixels, which the drag bounds below are
    // computed from.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val pipW = 220.dp
        // Height-over-width ratio; maxOf(..., 1) avoids dividing by zero before the video size is
        // known, and a zero height gives ratio 0, which the clamp below turns into the minimum
        // height.
        val videoRatio = VideoPip.videoH.toFloat() / maxOf(VideoPip.videoW, 1)
        // Example: 1920×1080 gives 0.5625, so 220dp × 0.5625 = 123.75dp, raised to 124dp;
        // 1080×1920 gives about 1.78, so about 391dp, capped at 300dp.
        val pipH = (pipW * videoRatio).coerceIn(124.dp, 300.dp)
        val pipWPx = with(density) { pipW.toPx() }
        val pipHPx = with(density) { pipH.toPx() }
        val marginPx = with(density) { 12.dp.toPx() }
        // Largest x and y that keep the thumbnail a margin away from the right and bottom edges;
        // at density 3 on a 1080px-wide area, 1080 − 660 − 36 = 384px. Either can fall below
        // marginPx on a very small area, which the coerceAtLeast calls further down handle.
        val maxX = constraints.maxWidth - pipWPx - marginPx
        val maxY = constraints.maxHeight - pipHPx - marginPx

        // Position mémorisée (coin bas‑droite par défaut, au‑dessus de la nav).
        val offset = remember {
            // Remembered without keys, so the starting point is computed once, 90dp above the
            // bottom-right slot; later changes to the area or video size do not move it, and only
            // the drag clamp applies the new bounds.
            Animatable(
                Offset(maxX, maxY - with(density) { 90.dp.toPx() }),
                Offset.VectorConverter,
            )
        }

        // Plein écran dans l'application = cadre vidéo **sans les autres boutons** :
        // on masque la mini‑lecture qui suit (inutile au‑dessus d'une vidéo déjà
        // en grand) puis on la restaure en réduisant.
        val expanded = remember { mutableStateOf(false) }
        // Keyed on expanded: each toggle disposes the previous effect (restoring true) and then
        // reapplies the inverse of the new value, so the mini player is hidden only while expanded
        // and is always restored when this composable leaves.
        DisposableEffect(expanded.value) {
            MusicPlayer.showMiniPlayer = !expanded.value
            onDispose { MusicPlayer.showMiniPlayer = true }
        }
        // The offset is read inside the lambda, at layout time, so moving the thumbnail
        // repositions it without recomposing its content; coordinates are truncated to whole
        // pixels.
        val target =
            Modifier
                .offset { offset.value.let { androidx.compose.ui.unit.IntOffset(it.x.toInt(), it.y.toInt()) } }
                .size(pipW, pipH)

        // The shadow is applied before clip so it is drawn outside the rounded shape instead of
        // being cut off.
        Box(
            target
                .shadow(12.dp, RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(Color.Black)
                .pointerInput(maxX, maxY) {
                    // Keyed on maxX and maxY so the gesture handler restarts with fresh bounds
                    // when the area changes. On release, the thumbnail's centre is compared with
                    // maxX + pipWPx + marginPx over 2, which equals half the available width: on a
                    // 1080px width, a thumbnail at x = 100 with width 660 has its centre at 430,
                    // below 540, so it snaps left to marginPx. Y is kept but clamped into the
                    // margins.
                    detectDragGestures(
                        onDragEnd = {
                            // Magnétise au coin le plus proche (gauche/droite).
                            val snapTo = if (offset.value.x + pipWPx / 2 < (maxX + pipWPx + marginPx) / 2)
                                marginPx else maxX
                            val clampedY =
                                offset.value.y.coerceIn(marginPx, maxY.coerceAtLeast(marginPx))
                            scope.launch {
                                // A spring animation; a new drag's snapTo cancels it, since
                                // Animatable runs one mutation at a time.
                                offset.animateTo(Offset(snapTo, clampedY), spring())
                            }
                        },
                    ) { change, drag ->
                        change.consume()
                        // Each drag event adds its delta to the current value, so movement
                        // accumulates across events; the coerceAtLeast guards keep the range from
                        // being empty when the area is smaller than the thumbnail plus two
                        // margins, which would make coerceIn throw.
                        scope.launch {
                            offset.snapTo(
                                Offset(
                                    (offset.value.x + drag.x).coerceIn(marginPx, maxX.coerceAtLeast(marginPx)),
                                    (offset.value.y + drag.y).coerceIn(marginPx, maxY.coerceAtLeast(marginPx)),
                                ),
                            )
                        }
                    }
                }
                .pointerInput(Unit) {
                    // Tap = montre/masque les commandes.
                    detectTapGestures { expanded.value = !expanded.value }
                },
        ) {
            // The video fills the whole thumbnail; the progress bar and controls that follow are
            // drawn on top of it, in declaration order.
            PipSurface(Modifier.fillMaxSize())
            // Barre de progression fine en bas (toujours visible).
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(Color(0x55FFFFFF)),
            ) {
                // Fraction of the track played: 30 000 ms of 120 000 ms fills 0.25 of the width. A
                // zero duration is treated as 1 to avoid division by zero, and the result is
                // clamped to 0..1.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(
                            (VideoPip.positionMs.toFloat() / VideoPip.durationMs.coerceAtLeast(1)).coerceIn(
                                0f, 1f
                            ),
                        )
                        .background(Emerald),
                )
            }
            // Barre d'actions — tap sur la vidéo pour l'afficher (fermable).
            // ⊟/⛶ : réduire la vidéo (et réduire l'app derrière) / l'agrandir
            // dans l'application — cadre vidéo **sans les autres boutons**.
            // Toujours affichée quand la vidéo est en pause.
            AnimatedVisibility(
                visible = expanded.value || !VideoPip.playing,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // Its children use fillMaxSize, so this box covers the whole thumbnail.
                Box(Modifier) {
                    // cache discret derrière les boutons pour rester lisible
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(0.22f)))
                    // ⊟/⛶ toujours visibles : réduire la vidéo ET l'app
                    Row(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black.copy(0.55f)),
                    ) {
                        // Delegates entirely to VideoPip; nothing in this composable changes on
                        // this tap.
                        IconButton(
                            onClick = { VideoPip.minimizeAndShrink() },
                            Modifier.size(38.dp),
                        ) {
                            Icon(
                                Icons.Default.PictureInPicture,
                                "Réduire en arrière‑plan",
                                Modifier.size(20.dp),
                                tint = Color.White,
                            )
                        }
                        // Same toggle as tapping the video. Expanding keeps the thumbnail's size;
                        // it only swaps in the inline controls below and hides the mini player.
                        IconButton(
                            onClick = { expanded.value = !expanded.value },
                            Modifier.size(38.dp),
                        ) {
                            Icon(
                                if (expanded.value) Icons.Default.FullscreenExit
                                else Icons.Default.Fullscreen,
                                "Plein écran",
                                Modifier.size(20.dp),
                                tint = Color.White,
                            )
                        }
                    }
                    // Expanded shows a centred play/pause and a bottom control bar; collapsed
                    // shows only a small close button, and the overlay stays on screen while
                    // paused.
                    if (expanded.value) {
                        // Commandes inline ; le fond noir couvre toute la miniature.
                        Box(
                            Modifier.fillMaxSize().background(Color.Black.copy(0.35f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            IconButton(
                                onClick = { VideoPip.togglePlay() },
                                Modifier.size(72.dp),
                            ) {
                                Icon(
                                    if (VideoPip.playing) Icons.Default.PauseCircle
                                    else Icons.Default.PlayCircle,
                                    "Lecture/pause",
                                    Modifier.size(60.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                        Column(
                            Modifier
                                .align(Alignment.BottomStart)
                                .fillMaxWidth()
                                .background(Color.Black.copy(0.55f))
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) {
                            // Holds the slider value while the thumb is being dragged; null means
                            // follow playback.
                            var dragMs by remember { mutableStateOf<Long?>(null) }
                            // While dragging, the label and slider show the chosen time instead of
                            // the playback position updated underneath.
                            val shownMs = dragMs ?: VideoPip.positionMs
                            // The value is capped at the duration and the range's upper bound is
                            // at least 1, so the value stays inside a non-empty range even before
                            // the duration is known. A seek happens only once, on release, and
                            // clearing dragMs returns the slider to following playback.
                            Slider(
                                value =
                                    shownMs.coerceAtMost(VideoPip.durationMs).toFloat(),
                                onValueChange = { dragMs = it.toLong() },
                                onValueChangeFinished = {
                                    dragMs?.let { VideoPip.seekTo(it) }
                                    dragMs = null
                                },
                                valueRange = 0f..VideoPip.durationMs.coerceAtLeast(1)
                                    .toFloat(),
                            )
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                IconButton(
                                    onClick = { VideoPip.togglePlay() },
                                    Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        if (VideoPip.playing) Icons.Default.Pause
                                        else Icons.Default.PlayArrow,
                                        "Lecture/pause",
                                        tint = Color.White,
                                    )
                                }
                                // The time text shows the same shownMs as the slider, so it tracks
                                // the thumb during a drag.
                                Text(
                                    "${fmtTime(shownMs)} / ${fmtTime(VideoPip.durationMs)}",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                                )
                                // Cycles the resize mode of the media3 frame layout: FIT, then
                                // ZOOM, then FILL, then back to FIT; any other current mode goes
                                // to FIT.
                                IconButton(
                                    onClick = {
                                        val r = VideoPip.ratio
                                        VideoPip.setRatio(
                                            when (r) {
                                                AspectRatioFrameLayout.RESIZE_MODE_FIT ->
                                                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM

                                                AspectRatioFrameLayout.RESIZE_MODE_ZOOM ->
                                                    AspectRatioFrameLayout.RESIZE_MODE_FILL

                                                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                                            },
                                        )
                                    },
                                    Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        Icons.Default.AspectRatio,
                                        "Cadrage",
                                        tint = Color.White,
                                    )
                                }
                                // Unlike the fullscreen toggle above, this one calls
                                // VideoPip.returnToApp rather than changing local state.
                                IconButton(
                                    onClick = { VideoPip.returnToApp() },
                                    Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        Icons.Default.Fullscreen,
                                        "Agrandir",
                                        tint = Color.White,
                                    )
                                }
                                // The close action, also offered in the collapsed branch below, so
                                // the video can be closed in either state.
                                IconButton(
                                    onClick = { VideoPip.close() },
                                    Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        Icons.Default.Close,
                                        "Fermer",
                                        tint = Color.White,
                                    )
                                }
                            }
                        }
                    } else {
                        // Fermer reste visible hors plein écran (non‑capturant).
                        IconButton(
                            onClick = { VideoPip.close() },
                            Modifier
                                .align(Alignment.TopStart)
                                .padding(4.dp)
                                .size(30.dp),
                        ) {
                            Icon(
                                Icons.Default.Close,
                                "Fermer",
                                Modifier.size(18.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Plein écran **dans l'application** — la vidéo s'affiche en grand
 *  **sans les autres boutons** de l'application. */
@Composable
fun VideoPipFullWindow() {
    // Unlike the thumbnail, this one does not check MainActivity.inPip.
    if (!VideoPip.active) return
    Box(
        Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Width-over-height this time, as aspectRatio expects; 1920×1080 gives about 1.78, so the
        // frame fills the width at width ÷ 1.78 tall. The clamp keeps the ratio positive, as
        // aspectRatio requires, when the width is 0 (0 becomes 0.4), and bounds extreme shapes,
        // for example 100×1000 gives 0.1, which is raised to 0.4.
        val ratio = VideoPip.videoW.toFloat() / maxOf(VideoPip.videoH, 1)
        PipSurface(
            Modifier.fillMaxWidth().aspectRatio(ratio.coerceIn(0.4f, 2.5f)),
        )
    }
}
