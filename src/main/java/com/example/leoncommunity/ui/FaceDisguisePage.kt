/*
 * Builds a full-screen dialog for turning on the face disguise in video messages. It explains the
 * feature, shows the face-model download, and offers a switch plus a test preview.
 * FaceDisguisePage works out `ready` from FaceModel's state and a files check. That value gates
 * both the switch and FacePreview, and when it drops the disguise is switched off. ModelCard draws
 * one panel for each FaceModel state, and its buttons call start, cancel or delete. FacePreview
 * keeps a saved seed and a candidate seed, gets a bitmap from TestCamera, and redraws through
 * FaceFx.preview whenever the photo or the candidate changes.
 */
package com.example.leoncommunity.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.example.leoncommunity.media.AiVoice
import com.example.leoncommunity.media.FaceFx
import com.example.leoncommunity.media.FaceModel
import com.example.leoncommunity.media.ModelPack
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.surfaceVariantDark
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Disguise my face" page: explains the feature, manages the face models
 * and lets the user turn the disguise on for video messages.
 */
@Composable
fun FaceDisguisePage(onBack: () -> Unit) {
    // The context is captured once here and passed to every FaceFx and FaceModel call on this
    // page.
    val ctx = LocalContext.current
    // With a Unit key this runs once each time the page enters composition. FaceFx is loaded
    // first, then the sideload check runs. A phone that already holds a copy of the models
    // therefore starts installing it without a tap, but only when the phone is supported and the
    // models are not already ready.
    LaunchedEffect(Unit) {
        FaceFx.load(ctx)
        // Pick up a copy of the models that is already on the phone.
        if (AiVoice.supported() &&
            !FaceModel.ready(ctx) && FaceModel.hasSideload(ctx)
        ) FaceModel.start(ctx)
    }
    // Remembered, so support is checked once per visit to the page and is not re-evaluated on
    // recomposition.
    val supported = remember { AiVoice.supported() }
    // Short-circuits so that ready(ctx) is only called when the state is neither READY nor
    // DOWNLOADING. During a download, files already on disk never count as ready. For example,
    // with state MISSING and files present, this is true; with state DOWNLOADING and the same
    // files, it is false.
    val ready = FaceModel.state == ModelPack.State.READY ||
        (FaceModel.state != ModelPack.State.DOWNLOADING && FaceModel.ready(ctx))
    // Turn the disguise off when the models aren't ready.
    LaunchedEffect(ready) { if (!ready && FaceFx.enabled) FaceFx.setEnabled(ctx, false) }

    // usePlatformDefaultWidth = false lets the column fill the whole screen instead of the
    // platform's narrow dialog width. Dismissing the dialog goes through the same onBack as the
    // top bar.
    Dialog(onDismissRequest = onBack, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The padding comes after verticalScroll, so the 24dp bottom gap is part of the scrolled
        // content and sits below the last card.
        Column(
            Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(bottom = 24.dp)
        ) {
            TopBarCard("Disguise my face", onBack, subtitle = "Video messages \u00b7 beta")
            GradientCard(Modifier.padding(top = 6.dp)) {
                Text("Every face is made up", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Each feature of your face is described on our server, and a fake " +
                        "one with no face behind it is drawn in its place \u2014 on your " +
                        "phone, with Stable Diffusion. The face you send in uses only " +
                        "made-up parts. It is never saved.",
                    color = textMuted,
                    fontSize = 13.sp, lineHeight = 18.sp,
                )
            }

            SectionTitle("How it works")
            CardGroup {
                Fact(
                    Icons.Filled.Smartphone,
                    "The drawing happens here",
                    "Your phone redraws the features, on the processor \u2014 " +
                        "the image never goes to a generator anywhere.",
                )
                Fact(
                    Icons.Filled.Psychology,
                    "The crop is only read, never kept",
                    "Around a second of your face is described over an " +
                        "encrypted connection, stripped of who you are, and " +
                        "forgotten there the same moment.",
                )
                Fact(
                    Icons.Filled.Shuffle,
                    "The parts are made up",
                    "The description drives a fake face: a random, " +
                        "non-existent person. It is not your face with a mask " +
                        "on. (It can keep whatever you happen to be doing in " +
                        "that window \u2014 your lighting, your expressions.)",
                )
                Fact(
                    Icons.Filled.CheckCircle,
                    "The edit is checked",
                    "A real identity check compares the fake to your photo, " +
                        "so what goes out really does not look like you.",
                )
                // Only this final fact passes last = true on to ListRow. The four rows above it
                // keep the default false.
                Fact(
                    Icons.Filled.VerifiedUser,
                    "The blend isn't facial tracking",
                    "Hairline, skin line and lighting are blended like any " +
                        "photo edit. It bounds the lookalike, it is not a " +
                        "verified \u201cdifferent person.\u201d",
                    last = true,
                )
            }

            SectionTitle("Face models")
            // On an unsupported phone ModelCard is never composed, so this page offers no way to
            // start a download there.
            if (!supported) {
                CardGroup {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                        Text("Not available on this phone", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        Text("This phone can't run the on-device drawing, so videos are sent as normal.",
                            color = textMuted, fontSize = 12.sp, lineHeight = 16.sp)
                    }
                }
            } else {
                ModelCard()
            }

            SectionTitle("Use it")
            CardGroup {
                // `last` follows `ready`: while not ready, the hint text below still belongs to
                // the same card, so the row is not the last item in it.
                ListRow(
                    Icons.Filled.Movie, Accent.teal,
                    "Disguise my face in videos", "Always a made-up face \u00b7 saved on this phone",
                    last = ready,
                    trailing = {
                        PremiumToggle(FaceFx.enabled, enabled = ready) {
                            FaceFx.setEnabled(ctx, it)
                        }
                    },
                )
                if (!ready) {
                    Text("Download the face models above to turn this on.",
                        color = textMuted, fontSize = 11.sp, lineHeight = 15.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
                }
            }

            // The preview section exists only once the models are ready, so FacePreview and its
            // camera are never composed without them.
            if (ready) {
                SectionTitle("Your made-up face")
                FacePreview()
            }
        }
    }
}

@Composable
private fun Fact(icon: ImageVector, title: String, sub: String, last: Boolean = false) {
    // Every fact row uses the teal accent and has no trailing content.
    ListRow(icon, Accent.teal, title, sub, last = last)
}

@Composable
private fun ModelCard() {
    val ctx = LocalContext.current
    // m is just FaceModel; each read below goes to that shared object.
    val m = FaceModel
    // Whole decimal megabytes, truncated by integer division. For example, 2_499_999_999 bytes
    // gives 2499, and anything under 1_000_000 bytes shows as 0.
    val mb = m.totalBytes / 1_000_000
    // Re-check the models once when the card is shown.
    LaunchedEffect(Unit) { m.ready(ctx) }
    val shape = RoundedCornerShape(20.dp)
    Column(
        Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(shape).background(surface)
            .border(1.dp, borderDim, shape).padding(14.dp)
    ) {
        // A state not listed in this when draws only the empty bordered card.
        when (m.state) {
            ModelPack.State.READY -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(22.dp), emerald)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Ready on this phone", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("$mb MB \u00b7 checked file by file", color = textMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The models are deleted first, then the disguise is switched off and
                // FaceFx.forgetShown is called. With the files gone, `ready` turns false on the
                // page and the toggle greys out.
                ActionPill(Icons.Filled.Delete, "Delete models (frees $mb MB)", danger) {
                    m.delete(ctx)
                    FaceFx.setEnabled(ctx, false)
                    FaceFx.forgetShown(ctx)
                }
            }
            ModelPack.State.DOWNLOADING -> {
                // A non-null FaceModel.note replaces the default heading while the download runs.
                Text(m.note ?: "Downloading the face models\u2026", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                // progress is treated as a fraction from 0 to 1, the same value the label below
                // scales by mb and by 100.
                LinearProgressIndicator(
                    progress = m.progress, modifier = Modifier.fillMaxWidth().height(7.dp).clip(CircleShape),
                    color = emerald, trackColor = emerald.copy(alpha = 0.18f),
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both figures are truncated by toInt. For example, progress 0.37 with mb 2499
                    // reads "924 of 2499 MB · 37%", since 0.37 × 2499 = 924.63.
                    Text("${(m.progress * mb).toInt()} of $mb MB \u00b7 ${(m.progress * 100).toInt()}%",
                        color = textMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                    // The Pause pill calls cancel(), which is the only action offered during a
                    // download.
                    ActionPill(Icons.Filled.Close, "Pause", textMuted) { m.cancel() }
                }
                Text("You can leave this page \u2014 it carries on, and resumes where it stopped if the connection drops.",
                    color = textMuted, fontSize = 11.sp, lineHeight = 15.sp, modifier = Modifier.padding(top = 8.dp))
            }
            ModelPack.State.FAILED -> {
                Text(m.error ?: "The download failed.", color = danger, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // Retrying calls the same start(ctx) as a first download.
                ActionPill(Icons.Filled.Download, "Try again", emerald) { m.start(ctx) }
            }
            ModelPack.State.MISSING -> {
                Text("One-time download \u00b7 $mb MB", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text("From our server, for signed-in users only. It stays on this phone. Wi-Fi recommended.",
                    color = textMuted, fontSize = 12.sp, lineHeight = 16.sp)
                Spacer(Modifier.height(12.dp))
                // hasSideload is re-checked on each recomposition to pick the label. Both labels
                // call start(ctx), the same call the page makes on entry when a copy is found.
                ActionPill(Icons.Filled.Download,
                    if (m.hasSideload(ctx)) "Use the copy on this phone" else "Download $mb MB",
                    emerald) { m.start(ctx) }
            }
            else -> {}
        }
    }
}

/** The switch of the "Use it" row; greyed out and untouchable while [enabled] is false. */
@Composable
private fun PremiumToggle(checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // enabled = false lets Material grey the switch out and ignore taps. The colours only set its
    // enabled look.
    Switch(checked = checked, onCheckedChange = onChange, enabled = enabled,
        colors = SwitchDefaults.colors(checkedThumbColor = emeraldInk, checkedTrackColor = emerald,
            uncheckedThumbColor = textMuted, uncheckedTrackColor = surfaceVariantDark, uncheckedBorderColor = borderDim))
}

@Composable
private fun ActionPill(icon: ImageVector, text: String, tint: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // clip comes before clickable, so the ripple stays inside the rounded shape. padding comes
    // after clickable, so the whole padded pill is the touch target, not just the icon and text.
    Row(
        Modifier.clip(shape).border(1.dp, tint.copy(alpha = 0.5f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(17.dp), tint)
        Spacer(Modifier.width(7.dp))
        Text(text, color = tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Lets the user take a test photo and preview the made-up face for the
 * saved seed or a new candidate seed, and adopt the candidate.
 */
@Composable
private fun FacePreview() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Live seed (applies now) vs the candidate still being auditioned.
    var saved by remember { mutableLongStateOf(FaceFx.currentSeed(ctx)) }
    val candidate = remember { mutableLongStateOf(saved) }
    var seed by candidate
    // The bitmap is kept in a MutableState holder rather than a delegated var, so the holder
    // itself can be handed to RecycleBitmapOnDispose.
    val photo = remember { mutableStateOf<Bitmap?>(null) }
    var result by remember { mutableStateOf<ImageBitmap?>(null) }
    // Seed the shown face was drawn with in this preview; null for the stored face loaded at start.
    var shownSeed by remember { mutableStateOf<Long?>(null) }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    var showCamera by remember { mutableStateOf(false) }

    // Load the initial face in the background if none is shown yet.
    LaunchedEffect(Unit) {
        // Only fills the image if nothing is shown yet. The load runs on the IO dispatcher, and a
        // null from loadShownFace leaves the placeholder.
        if (result == null) {
            result = withContext(Dispatchers.IO) { loadShownFace(ctx) }?.asImageBitmap()
        }
    }

    // Does nothing without a photo. It sets busy and clears any note, then draws on the
    // composition's scope. Because of that scope, busy, note, result and shownSeed are all written
    // from the same coroutine context as the UI.
    fun renderFace() {
        val shot = photo.value ?: return
        busy = true
        note = null
        scope.launch {
            // A try expression: `out` is the preview bitmap, or the coroutine ends in the catch
            // after setting the note. A message-less throwable falls back to the generic text.
            val out = try {
                FaceFx.preview(ctx, shot, seed)
            } catch (t: Throwable) {
                android.util.Log.w("LeonFace", "preview failed: $t")
                busy = false
                note = t.message ?: "Couldn't draw the face."
                return@launch
            }
            busy = false
            // A null result clears the image, so the placeholder shows under the note instead of
            // an older face.
            if (out == null) {
                result = null
                note = "No face found \u2014 look straight at the camera and take it again."
            } else {
                result = out.asImageBitmap()
                // Records the seed that drew the visible face. "Use this face" compares against it
                // before saving anything.
                shownSeed = seed
                // The seed goes in as a fresh state holding the value captured here, so
                // saveRenderedFace stores the face under the seed it was drawn with. Only a face drawn with the saved
                // seed is stored, so auditioning a candidate never overwrites the stored face.
                if (seed == saved) {
                    val drawn = seed
                    launch(Dispatchers.IO) { saveRenderedFace(ctx, out, mutableLongStateOf(drawn)) }
                }
            }
        }
    }

    // Granting permission opens the camera straight away; refusing it only sets the note and
    // leaves the buttons as they were.
    val cameraPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) showCamera = true else note = "Camera permission is needed for the test photo."
    }

    // The holder is passed, not its value, so the code it reaches can read whichever bitmap the
    // holder has when the preview leaves composition.
    DisposableEffect(Unit) { RecycleBitmapOnDispose(photo) }

    val cardShape = RoundedCornerShape(20.dp)
    Column(
        Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(cardShape).background(surface)
            .border(1.dp, borderDim, cardShape).padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Label of the candidate seed and whether it is the one in use.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Fingerprint, null, Modifier.size(20.dp), emerald)
            Spacer(Modifier.width(8.dp))
            // The ID shows the candidate seed, so it changes as soon as New face is tapped, before
            // the new drawing finishes.
            Text(
                "ID " + FaceFx.label(seed),
                color = emerald, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, letterSpacing = 1.sp,
                modifier = Modifier.weight(1f),
            )
            // A differing candidate reads "not saved" in emerald. With the saved seed and no photo
            // taken yet, a shown image can only be the one loaded at start, so it reads "in use ·
            // saved".
            Text(
                when {
                    seed != saved -> "not saved"
                    photo.value == null && result != null -> "in use \u00b7 saved"
                    else -> "in use"
                },
                color = if (seed == saved) textMuted else emerald,
                fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.height(10.dp))

        // The camera takes precedence over the face image, and the image takes precedence over the
        // placeholder.
        when {
            showCamera -> {
                // The old photo is recycled and the new one stored before renderFace runs, because
                // renderFace reads photo.value and returns early if it is null.
                TestCamera(
                    onShot = { bmp ->
                        showCamera = false
                        photo.value?.recycle()
                        photo.value = bmp
                        renderFace()
                    },
                    onCancel = { showCamera = false },
                )
            }
            result != null -> {
                // result is a delegated var, so it can't be smart-cast. The `!!` relies on the
                // null check of this when branch.
                Image(
                    bitmap = result!!, contentDescription = "Your made-up face",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(0.75f)
                        .clip(RoundedCornerShape(16.dp))
                        .border(1.dp, emerald.copy(alpha = 0.35f), RoundedCornerShape(16.dp)),
                )
            }
            else -> {
                Box(
                    Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(16.dp))
                        .background(surfaceVariantDark),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.Face, null, Modifier.size(54.dp), emerald.copy(alpha = 0.7f))
                        Spacer(Modifier.height(10.dp))
                        Text("Take a test photo to see the face people will see instead of yours.",
                            color = textMuted, fontSize = 13.sp, lineHeight = 18.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }

        // The bar has no progress value and runs for as long as busy is set by renderFace.
        if (busy) {
            Spacer(Modifier.height(10.dp))
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape),
                color = emerald, trackColor = emerald.copy(alpha = 0.18f),
            )
            Text("Drawing the made-up face\u2026", color = textMuted, fontSize = 12.sp,
                fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 6.dp))
        }
        note?.let { Text(it, color = danger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }

        // These buttons are hidden while the camera is open, because the camera draws its own
        // cancel and shutter controls.
        if (!showCamera) {
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top) {
                if (photo.value == null) {
                    ActionPill(Icons.Filled.PhotoCamera, "Take a test photo", emerald) {
                        // With permission already granted the camera opens directly; otherwise the
                        // launcher asks, and its callback decides.
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) showCamera = true
                        else cameraPerm.launch(Manifest.permission.CAMERA)
                    }
                } else {
                    ActionPill(Icons.Filled.Autorenew, "New face", emerald) {
                        // The busy guard stops a second render from starting mid-draw. The new
                        // candidate is set before renderFace so the drawing uses it.
                        if (!busy) {
                            seed = FaceFx.newSeed()
                            renderFace()
                        }
                    }
                    ActionPill(Icons.Filled.PhotoCamera, "Retake", textMuted) {
                        // Retake is also blocked while busy, so the photo is not replaced during a
                        // draw.
                        if (!busy) showCamera = true
                    }
                }
            }
            // Adopt the candidate seed and, in the background, save the face drawn with it.
            if (seed != saved) {
                // Shown only while the candidate differs from the saved seed.
                Spacer(Modifier.height(8.dp))
                ActionPill(Icons.Filled.Check, "Use this face", emerald) {
                    // The seed is stored in FaceFx first, then `saved` is updated. That hides this
                    // button and turns the label to "in use".
                    FaceFx.setSeed(ctx, seed)
                    saved = seed
                    // Saves the shown image on the IO dispatcher under this seed, taken now, only if
                    // it was drawn with this seed. Otherwise nothing is saved.
                    if (shownSeed == seed) {
                        val drawn = mutableLongStateOf(seed)
                        result?.let { bm -> scope.launch(Dispatchers.IO) { saveShownFace(ctx, drawn, bm) } }
                    }
                }
            }
        }

        // This note is shown whatever the preview state is.
        Text("The test photo stays on this phone, in memory only \u2014 never saved or sent.",
            color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 10.dp), textAlign = TextAlign.Center)
    }
}

/** Minimal self-portrait camera for the test round. */
@Composable
private fun TestCamera(onShot: (Bitmap) -> Unit, onCancel: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The capture use case and PreviewView are remembered so the same instances are bound across
    // recompositions. Minimize-latency mode favours a fast shutter over image quality.
    val capture = remember {
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
    }
    val previewView = remember { PreviewView(ctx).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }

    // Keyed on Unit, so the camera is bound once per time the camera view is shown. The provider
    // future completes on the main executor. unbindAll runs first so only this front camera's
    // preview and capture are bound to the owner's lifecycle.
    androidx.compose.runtime.DisposableEffect(Unit) {
        val future = ProcessCameraProvider.getInstance(ctx)
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                provider.unbindAll()
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, capture)
            } catch (e: Exception) {
                android.util.Log.w("LeonFace", "test camera: $e")
            }
        }, ContextCompat.getMainExecutor(ctx))
        // On leaving, every use case is unbound. runCatching absorbs any exception from get() or
        // unbindAll().
        onDispose { runCatching { future.get().unbindAll() } }
    }

    Box(Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(16.dp)).background(androidx.compose.ui.graphics.Color.Black)) {
        // The factory returns the remembered PreviewView, the same view whose surface provider was
        // attached above.
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        Row(
            Modifier.align(Alignment.BottomCenter).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 42dp translucent round button that calls onCancel directly, without taking a
            // picture.
            Box(
                Modifier.size(42.dp).clip(CircleShape)
                    .background(androidx.compose.ui.graphics.Color(0x88000000))
                    .clickable(onClick = onCancel),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Close, "Cancel", tint = androidx.compose.ui.graphics.Color.White) }
            Box(
                Modifier.size(64.dp).clip(CircleShape)
                    .background(androidx.compose.ui.graphics.Color.White)
                    .border(4.dp, emerald, CircleShape)
                    .clickable {
                        // Each tap on the shutter requests one picture. The result is delivered on
                        // the main executor through ShotCallback, which wraps onShot.
                        capture.takePicture(
                            ContextCompat.getMainExecutor(ctx),
                            ShotCallback(onShot),
                        )
                    },
            )
        }
    }
}
