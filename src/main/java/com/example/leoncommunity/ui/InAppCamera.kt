/*
 * Runs a CameraX photo screen that switches between a live preview and a pager over the shots
 * taken so far. Each shot is a JPEG under cache/camera, held in a snapshot list in capture order.
 * reviewing holds the index under review, and null means the preview is showing. Rotating a shot
 * only records the angle: the pixels are turned when a thumbnail is drawn or when shotUri makes
 * the file to send.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaActionSound
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The in-app camera over the chat: the back or front camera's preview (tap to focus, pinch to
 * zoom), the shutter, then the review of what was taken (rotate, drop, caption) and send. What is
 * sent goes to [onSend] as photos to compress; [onClose] leaves.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun InAppCamera(onClose: () -> Unit, onSend: (Outgoing) -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The shots in capture order; the pager, the thumbnail strip, the counter and the send action
    // all read this one list.
    val shots = remember { mutableStateListOf<CameraShot>() }
    // Index of the shot under review, or null while the live preview shows; changing it swaps the
    // whole content of the Box below.
    val reviewing = remember { mutableStateOf<Int?>(null) }
    val confirmDiscard = remember { mutableStateOf(false) }
    val front = remember { mutableStateOf(false) }
    val taking = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val camera = remember { mutableStateOf<Camera?>(null) }
    val focusAt = remember { mutableStateOf<Offset?>(null) }
    val cap = rememberCaptionState()
    val focus = remember { FocusRequester() }
    // One ImageCapture use case survives recompositions and camera flips, so every bind below
    // reuses it alongside the new preview.
    val capture = remember { ImageCapture.Builder().build() }
    // A future for the camera provider; listeners added to it run once it has resolved.
    val future = remember { ProcessCameraProvider.getInstance(ctx) }
    // Building the sound is guarded; when it fails the shutter stays silent, because play is only
    // called through ?.
    val shutter = remember { try { MediaActionSound() } catch (_: Exception) { null } }
    DisposableEffect(Unit) { ShutterDisposable(shutter) }
    DisposableEffect(future) { UnbindCameraOnDispose(future) }
    BackHandler(onBack = InAppCameraBackRef(shots, onClose, reviewing, confirmDiscard))
    val added = ShotAddedHandler(shots, reviewing)
    val take = {
        if (!taking.value) {
            taking.value = true
            // A failure to play the click is swallowed so it never stops the capture.
            try { shutter?.play(MediaActionSound.SHUTTER_CLICK) } catch (_: Exception) {}
            // The callback runs on the main executor; the bitmap it delivers is written by
            // saveShot and added as a photo shot (video false).
            capture.takePicture(ctx.mainExecutor, ShotCaptureCallback({ bmp -> added(CameraShot(saveShot(ctx, bmp), false)) }, front, taking))
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // A non-null index opens the review pager at that shot; null shows the live preview.
        val at = reviewing.value
        if (at == null) {
            // The PreviewView is remembered inside the preview branch, so it is created again each
            // time the user comes back from review.
            val preview = remember { PreviewView(ctx) }
            AndroidView({ preview }, Modifier.fillMaxSize().pointerInput(Unit) {
                detectTapGestures(onTap = FocusTapHandler(preview, camera, focusAt))
            }.pointerInput(Unit) { detectTransformGestures(onGesture = ZoomPinchHandler(camera)) })
            // Keyed on front.value: flipping the camera builds a new Preview use case and binds
            // again.
            DisposableEffect(front.value) {
                val useCase = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                future.addListener({
                    val provider = future.get()
                    // unbindAll releases the previous lens's use cases before the newly selected
                    // camera is bound.
                    provider.unbindAll()
                    // The bound Camera is stored in camera, where the focus-tap and pinch-zoom
                    // handlers read it.
                    camera.value = provider.bindToLifecycle(owner, if (front.value) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA, useCase, capture)
                }, ctx.mainExecutor)
                // Nothing is undone here; the next run of this effect clears the old binding with
                // unbindAll.
                onDispose { }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp)) {
                IconButton(onClick = InAppCameraBackRef(shots, onClose, reviewing, confirmDiscard)) { Icon(Icons.Filled.Close, "Close camera", tint = Color.White) }
            }
            Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The counter appears only once a shot exists; it shows the count, e.g. 3, and
                // opens the review.
                Box(Modifier.size(48.dp)) { if (shots.isNotEmpty()) TextButton(onClick = ReviewLastShotAction(shots, reviewing)) { Text("${shots.size}", color = Color.White) } }
                Shutter(!taking.value, take)
                IconButton(onClick = { front.value = !front.value }) { Icon(Icons.Filled.FlipCameraAndroid, "Switch camera", tint = Color.White) }
            }
        } else {
            // The pager starts at the index under review, and its page count follows shots.size,
            // so it shrinks when a shot is removed.
            val pager = rememberPagerState(at) { shots.size }
            HorizontalPager(pager, Modifier.fillMaxSize()) { i ->
                val thumb = shots.getOrNull(i)?.let { rememberShotThumb(it, 1600) }
                thumb?.let { Image(it, "Shot ${i + 1}", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp)) {
                IconButton(onClick = ClearReviewingAction(reviewing)) { Icon(Icons.Filled.Close, "Back to camera", tint = Color.White) }
                Box(Modifier.weight(1f))
                // Rotation steps by 90 and wraps around: 270 + 90 gives 0, which makes shotUri
                // send the file unchanged.
                IconButton(onClick = { shots.getOrNull(pager.currentPage)?.let { it.rotation = (it.rotation + 90) % 360 } }) {
                    Icon(Icons.Filled.RotateRight, "Rotate", tint = Color.White)
                }
                // Removes the page on screen now, which may not be the index reviewing held when
                // the pager opened.
                IconButton(onClick = { RemoveShotAt(shots, reviewing)(pager.currentPage) }) { Icon(Icons.Filled.Delete, "Remove shot", tint = Color.White) }
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp)) {
                // A plain copy of the list, so the key, content type and item lookups all index
                // the same snapshot during this composition.
                val items: List<Any?> = shots.toList()
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keys join the index and the file name, e.g. index 2 of shot_5.jpg gives
                    // "2-shot_5.jpg".
                    items(items.size, key = ReviewItemKey({ i, s -> "$i-" + (s as CameraShot).file.name }, items), contentType = ReviewItemContentType(items)) { i ->
                        ReviewItemContent(items, pager, scope)(this, i)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextField(cap.value, { cap.value = it }, Modifier.weight(1f).focusRequester(focus), placeholder = { Text("Add a caption") },
                        singleLine = true, interactionSource = rememberCaptionTaps(cap))
                    CaptionEmojiButton(cap, focus, Color.White)
                    // The label counts every shot, not just the one on screen.
                    TextButton(onClick = InAppSendAction(scope, sending, onSend, cap, onClose, shots, ctx)) { Text("Send ${shots.size}", color = Color.White) }
                }
                CaptionEmojiPanel(cap)
            }
        }
        // The dialog comes after the if/else inside the same Box, so it is drawn over either
        // branch.
        if (confirmDiscard.value) Column(
            Modifier.align(Alignment.Center).background(Color.DarkGray).padding(16.dp),
        ) {
            Text("Discard ${shots.size} shots?", color = Color.White)
            Row {
                TextButton(onClick = { confirmDiscard.value = false }) { Text("Keep") }
                // Discard deletes each shot's file from the cache before it clears the list and
                // closes.
                TextButton(onClick = { shots.forEach { it.file.delete() }; shots.clear(); confirmDiscard.value = false; onClose() }) { Text("Discard") }
            }
        }
    }
}

/** The shutter: a tap takes a photo. */
@Composable
private fun Shutter(enabled: Boolean, onTap: () -> Unit) {
    // rememberUpdatedState lets the gesture coroutine, which pointerInput(Unit) starts only once,
    // see the latest enabled flag and tap action.
    val on = rememberUpdatedState(enabled)
    val tap = rememberUpdatedState(onTap)
    // An empty action, passed to shutterPress in two of its slots.
    val hold = rememberUpdatedState {}
    val pressed = remember { mutableStateOf(false) }
    // The button shrinks from 74dp to 68dp while it is pressed.
    Box(
        Modifier.size(if (pressed.value) 68.dp else 74.dp).border(4.dp, Color.White, CircleShape).padding(6.dp)
            .background(Color.White.copy(alpha = 0.85f), CircleShape).semantics { contentDescription = "Take photo" }
            .pointerInput(Unit) { awaitEachGesture { shutterPress(on, pressed, tap, hold, hold) } },
    )
}

/** Back in the camera: out of the review first; with shots taken, asks before dropping them. */
internal fun inAppCameraBack(
    shots: SnapshotStateList<CameraShot>, onClose: () -> Unit, reviewing: MutableState<Int?>, confirmDiscard: MutableState<Boolean>,
) {
    // Order matters: leaving the review wins over the discard question, so back from review keeps
    // the shots.
    when {
        reviewing.value != null -> reviewing.value = null
        shots.isNotEmpty() -> confirmDiscard.value = true
        else -> onClose()
    }
}

/** A captured frame as a JPEG in cache/camera. */
private fun saveShot(ctx: Context, bmp: Bitmap): File {
    // Named by System.nanoTime so repeated shots get separate files; mkdirs creates cache/camera
    // on first use.
    val f = File(File(ctx.cacheDir, "camera").apply { mkdirs() }, "shot_${System.nanoTime()}.jpg")
    // JPEG at quality 92; use closes the stream even if compress throws.
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    return f
}

/** The file of [shot] to send, turned by its rotation first when it has one. */
internal fun shotUri(ctx: Context, shot: CameraShot): Uri {
    // Videos and unrotated photos are sent as the original file.
    if (shot.video || shot.rotation == 0) return Uri.fromFile(shot.file)
    // If decoding fails, the unrotated original is sent rather than nothing.
    val src = decodeSampled(shot.file, 4096) ?: return Uri.fromFile(shot.file)
    // With filter set to true, the rotated copy is resampled smoothly.
    val turned = Bitmap.createBitmap(src, 0, 0, src.width, src.height, Matrix().apply { postRotate(shot.rotation.toFloat()) }, true)
    // The turned copy is a new JPEG in cache/camera; the original file stays as it is.
    return Uri.fromFile(saveShot(ctx, turned))
}

/** The thumbnail of [shot], redone when it is turned. */
@Composable
internal fun rememberShotThumb(shot: CameraShot, maxSide: Int): ImageBitmap? {
    val rot = shot.rotation
    // produceState is keyed on the shot and its rotation, so each turn decodes again on the IO
    // dispatcher while the old thumbnail stays shown.
    val bmp by produceState<ImageBitmap?>(null, shot, rot) { value = withContext(Dispatchers.IO) { shotThumbBitmap(shot, maxSide, rot) } }
    return bmp
}

/** A photo file decoded at most about [maxSide] and turned by [rot] degrees. */
internal fun decodeShot(file: File, maxSide: Int, rot: Int): Bitmap? {
    val b = decodeSampled(file, maxSide) ?: return null
    // A zero rotation returns the decoded bitmap itself; any other angle returns a rotated copy.
    return if (rot == 0) b else Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(rot.toFloat()) }, true)
}

/** The first frame of a video file. */
internal fun videoFrame(file: File): Bitmap? {
    val r = MediaMetadataRetriever()
    // The retriever is released in finally on every path; a bad or unreadable file gives null.
    return try { r.setDataSource(file.path); r.getFrameAtTime(0L) } catch (_: Exception) { null } finally { r.release() }
}
