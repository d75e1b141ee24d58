package com.example.leoncommunity.ui

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.VideoPip
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A video handed to the floating player comes back here: the message and where it had got to. */
internal val pipReturn = mutableStateOf<Triple<Message, Int, Boolean>?>(null)

/** One photo of the viewer: double tap zooms, pinch zooms and pans, a vertical pull dismisses. */
@Composable
internal fun PhotoPage(m: Message, dragY: Animatable<Float, AnimationVector1D>, onTap: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val screenH = with(density) { LocalConfiguration.current.screenHeightDp.dp.toPx() }
    val dismissAt = with(density) { 110.dp.toPx() }
    val scale = remember(m.id) { mutableStateOf(1f) }
    val offset = remember(m.id) { mutableStateOf(Offset.Zero) }
    val file by produceState<File?>(null, m.media) { value = try { Api.mediaFile(ctx, m.media!!) } catch (_: Exception) { null } }
    val shown by produceState<Bitmap?>(null, file) { value = file?.let { withContext(Dispatchers.IO) { loadFileBitmap(false, it, 2048) } } }
    Box(
        Modifier.fillMaxSize()
            .pointerInput(m.id) { detectTapGestures(onTap = photoPageTap(onTap), onDoubleTap = photoPageZoomToggle(scale, offset)) }
            .pointerInput(m.id) { awaitEachGesture { photoPageGesture(scope, scale, dragY, offset, dismissAt, screenH, onClose) } },
        contentAlignment = Alignment.Center,
    ) {
        shown?.let {
            Image(
                it.asImageBitmap(), "Opened photo",
                Modifier.fillMaxSize().graphicsLayer {
                    scaleX = scale.value; scaleY = scale.value
                    translationX = offset.value.x; translationY = offset.value.y + dragY.value
                },
                contentScale = ContentScale.Fit,
            )
        } ?: CircularProgressIndicator(color = Color.White)
    }
}

/** Moves a pulled photo along with the finger. */
internal suspend fun photoDragStep(dragY: Animatable<Float, AnimationVector1D>, dy: Float) = dragY.snapTo(dragY.value + dy)

/** Lets go of a pulled photo: past [dismissAt] it slides off and the viewer closes, else it springs back. */
internal suspend fun dismissDrag(dragY: Animatable<Float, AnimationVector1D>, dismissAt: Float, screenH: Float, onClose: () -> Unit) {
    if (abs(dragY.value) > dismissAt) {
        dragY.animateTo(if (dragY.value > 0) screenH else -screenH)
        onClose()
        dragY.snapTo(0f)
    } else dragY.animateTo(0f)
}

/** One video of the viewer: the full-screen player, which can hand the video to the floating one. */
@Composable
internal fun VideoPage(m: Message, title: String, counter: String, settled: Boolean, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val file by produceState<File?>(null, m.media) { value = try { Api.mediaFile(ctx, m.media!!) } catch (_: Exception) { null } }
    val f = file
    if (f == null || !settled) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Color.White) }
        return
    }
    val back = pipReturn.value?.takeIf { it.first.id == m.id }
    VideoPlayer(
        f, title, clockTime(m.at) + counter, m.body, onClose, PhotoShareAction(ctx, f, m), { scope.launch { saveVideoToGallery(ctx, f, m) } },
        onPip = { at, playing -> VideoPip.start(ctx, f, at, playing) { to, was -> pipReturn.value = Triple(m, to, was) } },
        startMs = back?.second ?: 0,
    )
}

/** Hands the video of [view] to the floating player at its place, then closes the page. */
internal fun toPip(onPip: (Int, Boolean) -> Unit, onClose: () -> Unit, view: MutableState<VideoView?>) {
    // Position and state are read before stopPlayback, because the stopped view no longer
    // reports them.
    val pos = view.value?.currentPosition ?: 0
    val wasPlaying = view.value?.isPlaying == true
    view.value?.stopPlayback()
    onPip(pos, wasPlaying)
    onClose()
}

/** Stops the video of [viewState] before the page closes. */
internal fun closeVideoPlayer(onClose: () -> Unit, viewState: MutableState<VideoView?>) {
    viewState.value?.stopPlayback()
    // Playback stops before the caller is told. onRelease also stops the view when it leaves
    // composition.
    onClose()
}

/** Pauses or resumes the video of [view]; resuming restores normal speed. */
internal fun toggle(view: MutableState<VideoView?>, playing: MutableState<Boolean>, player: MutableState<MediaPlayer?>) {
    val v = view.value ?: return
    if (v.isPlaying) {
        v.pause()
        playing.value = false
    } else {
        v.start()
        playing.value = true
        // Called after start() so that isPlaying is already true inside setPlayerSpeed. This
        // clears any speed left over from a hold.
        setPlayerSpeed(player, 1f)
    }
}

/** Retimes the playing video; a paused player, or one that rejects it, stays as it is. */
internal fun setPlayerSpeed(playerState: MutableState<MediaPlayer?>, speed: Float) {
    // Null until onPrepared fires, so speed changes before preparation are dropped.
    val m = playerState.value ?: return
    try {
        // Applied only while the player reports playing. A player that rejects the params
        // throws, and that exception is swallowed, so playback continues at its current speed.
        if (m.isPlaying) m.playbackParams = m.playbackParams.setSpeed(speed)
    } catch (_: Exception) {
    }
}

/** m:ss of a place in a video, e.g. 65000 → "1:05". */
internal fun fmtTime(ms: Long): String = formatDuration(ms)
