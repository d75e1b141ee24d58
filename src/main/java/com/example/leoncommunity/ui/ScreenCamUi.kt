/*
 * Builds the chat-side screen-recording flow: a setup dialog for camera, frame shape, sound and
 * touches, the permission and consent steps, and a full-screen review of the finished clip.
 * rememberScreenCam keeps the rig choices in Compose state, seeded from SharedPreferences, and
 * returns the action a caller runs to open the setup. Start saves the choices and then goes
 * through a fixed order: overlay permission, then camera and microphone, then the system
 * screen-capture consent, whose result starts ScreenCamService. The service's shared result value
 * brings the clip back, and the review either sends it as an Outgoing.Visual or deletes it; both
 * clear the shared value.
 */
package com.example.leoncommunity.ui

import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.rounded.CameraFront
import androidx.compose.material.icons.rounded.CameraRear
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.leoncommunity.media.ScreenCamService
import com.example.leoncommunity.media.ScreenEncoder
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.surfaceVariantDark
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary

/**
 * Returns the action that opens the HoloCast rig ([ScreenCamSetup]). Starting it
 * runs the system screen-capture consent and hands the recording to
 * [ScreenCamService]; the finished clip comes back in [ScreenCamReview].
 */
@Composable
fun rememberScreenCam(
    contactId: Long,
    recipient: String,
    onSend: (Outgoing) -> Unit,
): () -> Unit {
    // The context serves the preferences, the permission checks, the projection service, the
    // settings intent and the service start.
    val context = LocalContext.current
    var showOverlayDialog by remember { mutableStateOf(false) }
    var showSetup by remember { mutableStateOf(false) }
    // A non-null message shows the error alert, and setting it back to null closes that alert.
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered so the preferences are opened once per composition; start() writes back to the
    // same keys that are read below.
    val prefs = remember { context.getSharedPreferences("leon_community_ui", android.content.Context.MODE_PRIVATE) }
    // Each choice is read from preferences only on first composition. The defaults are front
    // camera, circle frame, microphone on, phone sound off and touches shown. The shape value
    // "none" means the camera is off, and every branch in this file tests for it.
    var front by remember { mutableStateOf(prefs.getBoolean("screencam_front", true)) }
    var shape by remember { mutableStateOf(prefs.getString("screencam_shape", "circle") ?: "circle") }
    var mic by remember { mutableStateOf(prefs.getBoolean("screencam_mic", true)) }
    var device by remember { mutableStateOf(prefs.getBoolean("screencam_device", false)) }
    var touches by remember { mutableStateOf(prefs.getBoolean("screencam_touches", true)) }
    // The !! throws if the system returns no MediaProjectionManager, so that failure shows up on
    // first composition rather than at start.
    val projection = remember {
        context.getSystemService(MediaProjectionManager::class.java)!!
    }

    // The consent result arrives here. The choices are read from state at that moment, so they are
    // the values start() has just saved.
    val screenCapture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        // A cancelled consent, or a result with no intent, ends the flow quietly: no service and
        // no error message.
        if (r.resultCode != android.app.Activity.RESULT_OK || data == null) return@rememberLauncherForActivityResult
        ScreenCamService.start(context, contactId, recipient, r.resultCode, data, front, shape, mic, device, touches)
    }

    // Handles the runtime permission request made by start(). The request covers the whole list,
    // including any permission that was already granted.
    val mediaPerms = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants.values.all { it }) {
            // All granted leads to the same consent screen that start() opens when nothing was
            // missing.
            screenCapture.launch(projection.createScreenCaptureIntent())
        } else {
            // The message follows the shape, because with the camera off only RECORD_AUDIO was
            // asked for.
            error = if (shape == "none") {
                "The microphone permission is needed to record sound (Android asks it for the phone's sound too)."
            } else {
                "HoloCast needs the camera and the microphone."
            }
        }
    }

    // Runs when the setup's start button is pressed; the setup is already closed by then.
    fun start() {
        // The choices are saved before any check, so they persist even when a missing permission
        // stops this run; apply() writes them in the background.
        prefs.edit()
            .putBoolean("screencam_front", front)
            .putString("screencam_shape", shape)
            .putBoolean("screencam_mic", mic)
            .putBoolean("screencam_device", device)
            .putBoolean("screencam_touches", touches)
            .apply()
        // Drawing over other apps is asked before anything else, with a dialog
        // that explains it.
        if (!ScreenCamService.canOverlay(context)) {
            // Nothing else is requested in this run. After granting in settings, the user opens
            // the rig again through begin() and presses start a second time.
            showOverlayDialog = true
            return
        }
        // With the camera off the list is just RECORD_AUDIO, and with a shape it is CAMERA plus
        // RECORD_AUDIO.
        val perms = buildList {
            if (shape != "none") add(android.Manifest.permission.CAMERA)
            add(android.Manifest.permission.RECORD_AUDIO)
        }
        // Camera and microphone when there is a face, the microphone alone when
        // there is not.
        val granted = perms.all {
            // A single missing permission makes granted false, and then the whole list is
            // requested.
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            screenCapture.launch(projection.createScreenCaptureIntent())
        } else {
            // The answer arrives in mediaPerms, which either opens the consent or sets an error.
            mediaPerms.launch(perms.toTypedArray())
        }
    }

    // Opens the rig, unless a HoloCast is already recording.
    fun begin() {
        // The service's recording flag is read at call time, not collected, so it blocks a second
        // rig while a clip is in progress.
        if (ScreenCamService.recording.value) {
            error = "A HoloCast is already recording — stop it from the notification."
            return
        }
        showSetup = true
    }

    // The setup edits this composable's state directly through its callbacks, so the tiles update
    // as they are tapped. Closing without starting keeps the edits in memory, but nothing reaches
    // preferences until start().
    if (showSetup) {
        ScreenCamSetup(
            front = front, shape = shape,
            onFront = { front = it }, onShape = { shape = it },
            mic = mic, device = device, touches = touches,
            onMic = { mic = it }, onDevice = { device = it }, onTouches = { touches = it },
            onStart = { showSetup = false; start() },
            onDismiss = { showSetup = false },
        )
    }

    // This dialog's confirm button opens the system overlay settings for this package, using a
    // "package:" URI. It does not retry start().
    if (showOverlayDialog) {
        AlertDialog(
            onDismissRequest = { showOverlayDialog = false },
            icon = { Icon(Icons.Rounded.Cast, null, tint = surfaceVariantDark) },
            title = { Text("HoloCast floats over other apps") },
            text = {
                Text(
                    "To draw the avatar over the screen you record (ScreenCam style), Android asks for permission to show windows on top of other apps. " +
                        "It is granted once, here, in a settings screen that opens directly on Leon Community — only for as long as a clip is recording, and nothing else is read or drawn.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showOverlayDialog = false
                    context.startActivity(
                        android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            android.net.Uri.parse("package:${context.packageName}"),
                        ),
                    )
                }) { Text("Open settings") }
            },
            dismissButton = {
                TextButton(onClick = { showOverlayDialog = false }) { Text("Not now") }
            },
            containerColor = surface,
        )
    }

    // Shows any error from begin() or from the permission callback. OK and dismiss both clear it.
    error?.let { msg ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } },
            text = { Text(msg, color = textPrimary) },
            containerColor = surface,
        )
    }

    // The finished recording, shown only in the chat it was made for.
    val result by ScreenCamService.result.collectAsState()
    // The result is shared by every chat, so the contactId filter makes sure only the chat it was
    // recorded for shows the review. On send, the shared value is cleared first so the review
    // closes, and the file is wrapped in a content URI. Its authority, packageName plus ".files",
    // must match a FileProvider declared for the app. The file is kept for the send to read.
    // Discard deletes it, and a failed delete is ignored.
    result?.takeIf { it.contactId == contactId }?.let { clip ->
        ScreenCamReview(
            result = clip,
            recipient = recipient,
            onSend = {
                ScreenCamService.result.value = null
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.files",
                    clip.file,
                )
                onSend(Outgoing.Visual(listOf(uri), true, ""))
            },
            onDiscard = {
                ScreenCamService.result.value = null
                clip.file.delete()
            },
        )
    }

    // The caller gets begin() as a plain function and runs it from its own control to open the
    // rig.
    return ::begin
}

/**
 * The HoloCast rig: camera (front, back, off), the avatar's frame, the sound
 * sources and whether touches are shown.
 */
@Composable
private fun ScreenCamSetup(
    front: Boolean, shape: String,
    onFront: (Boolean) -> Unit, onShape: (String) -> Unit,
    mic: Boolean, device: Boolean, touches: Boolean,
    onMic: (Boolean) -> Unit, onDevice: (Boolean) -> Unit, onTouches: (Boolean) -> Unit,
    onStart: () -> Unit, onDismiss: () -> Unit,
) {
    // The accent colour for borders, lit tiles, the subtitle and the start button; RigTile keeps
    // its own copy of the same value.
    val ocean = Color(0xFF34D399)
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The shape to go back to when the camera is switched on again.
        var lastShape by remember { mutableStateOf(if (shape == "none") "circle" else shape) }
        // lastShape is remembered inside the dialog, so it is set once per opening, with "circle"
        // when the rig opens with the camera off. For example, with shape "square", tapping Off
        // stores "square" and sets "none", and tapping Front or Back then restores "square". The
        // card clips before it draws the background and border, so both follow the rounded
        // corners, and the last padding insets the content.
        Column(
            modifier = Modifier
                .padding(horizontal = 14.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(surface)
                .border(1.dp, ocean.copy(alpha = 0.35f), RoundedCornerShape(28.dp))
                .padding(18.dp),
        ) {
            // The header row has the icon badge, the title block and the close button.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(46.dp).clip(RoundedCornerShape(14.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    Color(0xFF34D399),
                                    Color(0xFF0F766E),
                                ),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Cast, null,
                        Modifier.size(26.dp),
                        tint = Color.White,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The weight lets the title block take the leftover width, which pushes the close
                // button to the end of the row.
                Column(Modifier.weight(1f)) {
                    Text("HoloCast", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "> screen · face · voice",
                        color = ocean, fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // Close calls the same onDismiss as back or an outside tap, so the rig closes
                // without starting or saving.
                Box(
                    modifier = Modifier.size(34.dp).clip(CircleShape)
                        .background(surfaceVariantDark).clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Close, "Close", Modifier.size(18.dp), tint = textMuted) }
            }
            Spacer(Modifier.height(8.dp))
            // The description changes with the camera, telling whether the floating element is the
            // face or only the control pill.
            Text(
                if (shape == "none") {
                    "Records your screen. A small control pill floats on top — drag it anywhere."
                } else {
                    "Records your screen with your face floating on top. Drag it anywhere; tap it for the controls."
                },
                color = textMuted, fontSize = 13.sp, lineHeight = 18.sp,
            )

            // The camera is one choice with three positions: front, back, off.
            RigLabel("Camera")
            // The three camera tiles act as one choice. The facing is kept in front and "off" is
            // kept in shape, so both are checked to decide which tile is lit.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Front is lit only while the camera is on. Tapping it while off sets the facing
                // and also restores the last shape.
                RigTile(
                    Icons.Rounded.CameraFront, "Front",
                    front && shape != "none",
                    Modifier.weight(1f),
                    onClick = {
                        onFront(true)
                        if (shape == "none") onShape(lastShape)
                    },
                )
                // The same as Front, with the facing set to back.
                RigTile(
                    Icons.Rounded.CameraRear, "Back",
                    !front && shape != "none",
                    Modifier.weight(1f),
                    onClick = {
                        onFront(false)
                        if (shape == "none") onShape(lastShape)
                    },
                )
                // Tapping Off while the camera is on remembers the shape and switches to "none".
                // Tapping it while already off restores the shape, and the facing stays as it was.
                RigTile(
                    Icons.Rounded.VideocamOff, "Off",
                    shape == "none",
                    Modifier.weight(1f),
                    onClick = {
                        if (shape != "none") {
                            lastShape = shape
                            onShape("none")
                        } else {
                            onShape(lastShape)
                        }
                    },
                )
            }

            // The shape picker exists only while the camera is on, since with "none" there is no
            // frame to choose.
            if (shape != "none") {
                RigLabel("Shape")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One tile for each entry in ScreenCamService.SHAPES, with the entry equal to
                    // the current shape lit. "circle" and "square" get their own preview and
                    // label, and any other value is drawn and named as the portrait frame.
                    ScreenCamService.SHAPES.forEach { s ->
                        val picked = s == shape
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (picked) ocean.copy(alpha = 0.14f) else surfaceVariantDark)
                                .border(1.dp, if (picked) ocean else Color.Transparent, RoundedCornerShape(16.dp))
                                .clickable { onShape(s) }
                                .padding(vertical = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The preview is a small filled shape: a 28dp circle, a 28dp square
                            // with rounded corners, or a 22×32dp upright rectangle for portrait.
                            Box(
                                Modifier
                                    .then(
                                        when (s) {
                                            "circle" -> Modifier.size(28.dp).clip(CircleShape)
                                            "square" -> Modifier.size(28.dp).clip(RoundedCornerShape(8.dp))
                                            else -> Modifier.size(22.dp, 32.dp).clip(RoundedCornerShape(6.dp))
                                        },
                                    )
                                    .background(if (picked) ocean else textMuted.copy(alpha = 0.5f)),
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                when (s) {
                                    "circle" -> "Circle"
                                    "square" -> "Square"
                                    else -> "Portrait"
                                },
                                color = if (picked) ocean else textMuted, fontSize = 11.sp,
                            )
                        }
                    }
                }
            }

            // Each sound tile flips its own flag, and the two can be on or off independently.
            RigLabel("Sound · switchable while recording")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon and the lit state both come from mic, so the tile shows the current
                // value.
                RigTile(
                    if (mic) Icons.Rounded.Mic else Icons.Rounded.MicOff,
                    "My voice", mic, Modifier.weight(1f),
                    onClick = { onMic(!mic) },
                )
                // The phone-sound tile appears only when ScreenEncoder reports device audio
                // support. When it is hidden, the device value is left as it was stored.
                if (ScreenEncoder.deviceAudioSupported()) {
                    RigTile(
                        if (device) Icons.Rounded.VolumeUp else Icons.Rounded.VolumeOff,
                        "Phone sound", device, Modifier.weight(1f),
                        onClick = { onDevice(!device) },
                    )
                }
            }
            // Android does not show touches in other apps; with this on, touches
            // inside this app are drawn into the recording.
            RigLabel("Touches")
            // The touches tile is a single full-width toggle.
            RigTile(
                Icons.Rounded.TouchApp, "Show my touches", touches,
                Modifier.fillMaxWidth(), onClick = { onTouches(!touches) },
            )
            // The note under the tile is always shown, whatever the touches setting.
            Text(
                "A glow and a trail where you touch, inside Leon Community (Android hides touches in other apps).",
                color = textMuted, fontSize = 11.sp, lineHeight = 15.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            Spacer(Modifier.height(18.dp))
            // The whole row is the start button. It calls the parent's onStart, which closes the
            // rig and then runs start().
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(ocean)
                    .clickable(onClick = onStart)
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.FiberManualRecord, null,
                    Modifier.size(18.dp),
                    tint = Color(0xFFEF4444),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Start HoloCast",
                    color = Color(0xFF04140E),
                    fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Section label used between the rig's rows. */
@Composable
private fun RigLabel(text: String) {
    // Uppercases the given text and adds fixed space above and below, so each section heading sets
    // the gap between rig rows.
    Text(
        text.uppercase(),
        color = textMuted, fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
    )
}

/** One rig option, drawn as a tile: icon beside label, lit when it applies. */
@Composable
private fun RigTile(
    icon: ImageVector,
    label: String,
    on: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The same accent value as in the rig itself, repeated locally.
    val ocean = Color(0xFF34D399)
    // The on flag drives four things together: background, border, icon tint and label colour.
    // Clicks go straight to the caller, which decides what toggling means. maxLines keeps each
    // label on one line in the narrow weighted tiles.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (on) ocean.copy(alpha = 0.14f) else surfaceVariantDark)
            .border(1.dp, if (on) ocean else Color.Transparent, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon, null,
            Modifier.size(20.dp),
            tint = if (on) ocean else textMuted,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = if (on) textPrimary else textMuted,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Full-screen review of a finished HoloCast: the clip plays, and the choice is
 * send or discard.
 */
@Composable
private fun ScreenCamReview(
    result: ScreenCamService.Result,
    recipient: String,
    onSend: () -> Unit,
    onDiscard: () -> Unit,
) {
    // Dismissing the dialog by back or outside tap calls onDiscard, so leaving the review without
    // sending deletes the clip. decorFitsSystemWindows = false lets the black backdrop draw behind
    // the system bars, and the paddings below keep the controls clear of them.
    Dialog(
        onDismissRequest = onDiscard,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The VideoView is built once by the factory and plays the finished file through a
            // plain file URI inside the app. The MediaController anchored to it gives seek and
            // pause controls, and playback starts as soon as the video is prepared.
            AndroidView(
                factory = { ctx ->
                    android.widget.VideoView(ctx).apply {
                        setVideoURI(android.net.Uri.fromFile(result.file))
                        val controller = android.widget.MediaController(ctx)
                        controller.setAnchorView(this)
                        setMediaController(controller)
                        setOnPreparedListener { start() }
                    }
                },
                modifier = Modifier.fillMaxSize().systemBarsPadding()
                    // Room for the action bar underneath.
                    .padding(bottom = 90.dp),
                update = { it.setOnPreparedListener { mp -> mp.start() } },
            )

            // The top bar pairs a discard button with the recipient and the clip's details, and
            // sits below the status bar.
            Row(
                modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(42.dp).clip(CircleShape)
                        .background(Color(0x66000000))
                        .clickable(onClick = onDiscard),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Close, "Discard", tint = Color.White) }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(recipient, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Integer division splits the duration. For example, 75500 ms becomes 75
                    // seconds, so the minutes are 1 and the seconds 15, shown as "1:15" because of
                    // the two-digit padding. The size comes from the file's current length.
                    Text(
                        "HoloCast · %d:%02d · %s".format(
                            result.durationMs / 1000 / 60, result.durationMs / 1000 % 60, formatBytes(result.file.length()),
                        ),
                        color = Color(0xCCFFFFFF), fontSize = 12.sp,
                    )
                }
            }

            // The bottom bar holds Discard on the left and Send on the right, kept above the
            // navigation bar.
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pill calls onDiscard, the same action as the top close button and dismissing
                // the dialog.
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(Color(0x33FFFFFF))
                        .clickable(onClick = onDiscard)
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Delete, null, Modifier.size(18.dp), tint = Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text("Discard", color = Color.White, fontWeight = FontWeight.SemiBold)
                }
                // The weighted spacer takes all free width, so the send button sits at the far
                // end.
                Spacer(Modifier.weight(1f))
                // Sends through the parent's onSend, which clears the shared result and passes the
                // clip on as a content URI.
                Box(
                    modifier = Modifier.size(60.dp).clip(CircleShape).background(emerald)
                        .clickable(onClick = onSend),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Send, "Send", Modifier.size(26.dp), tint = emeraldInk) }
            }
        }
    }
}
