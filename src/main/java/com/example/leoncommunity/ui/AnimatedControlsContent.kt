/*
 * Draws the bottom row of in-call buttons and turns taps into CallEngine calls. Each button takes
 * its icon and highlight from the shared ui state. Click handlers send the engine the inverse of
 * the current value and never edit ui themselves, so the display changes only when ui.value
 * changes. Camera and screen-share buttons appear only in video calls, the chat button only for
 * guests, and hang-up always comes last.
 */
package com.example.leoncommunity.ui

import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.call.CallEngine
import com.example.leoncommunity.call.CallUiState

/**
 * Declared on AnimatedVisibilityScope, so it can only be called inside an animated-visibility
 * content block; ui and chatShown are state owned by the caller and shared with it.
 */
@Composable
internal fun AnimatedVisibilityScope.AnimatedControlsContent(
    colors: CallControlColors,
    video: Boolean,
    onEnd: () -> Unit,
    ui: MutableState<CallUiState>,
    engine: CallEngine,
    shareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    projectionManager: MediaProjectionManager,
    chatShown: MutableState<Boolean>,
) {
    // Buttons sit 10dp apart and are centred as a group, with 36dp kept clear below the row.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 36.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Highlighted while muted; a tap asks the engine for the opposite of the current muted
        // flag.
        CallControlButton(
            imageVector = if (ui.value.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
            containerColor = colors.bg(ui.value.muted),
            contentColor = colors.tint(ui.value.muted),
            onClick = {
                engine.setMuted(!ui.value.muted)
            },
        )
        val headsetLabel = ui.value.headset
        CallControlButton(
            imageVector = when {
                // Speaker wins over any headset, so with speakerOn true and headset "Bluetooth"
                // the icon is still VolumeUp. Otherwise "Bluetooth" gets its own icon, any other
                // non-null label shows headphones, and null falls through to Hearing.
                ui.value.speakerOn -> Icons.Filled.VolumeUp
                headsetLabel == "Bluetooth" -> Icons.Filled.BluetoothAudio
                headsetLabel != null -> Icons.Filled.Headphones
                else -> Icons.Filled.Hearing
            },
            containerColor = colors.bg(ui.value.speakerOn),
            contentColor = colors.tint(ui.value.speakerOn),
            onClick = {
                engine.setSpeakerOn(!ui.value.speakerOn)
            },
        )
        if (video) {
            // The highlight is inverted here, so the button stands out while the camera is off.
            CallControlButton(
                imageVector = if (ui.value.cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                containerColor = colors.bg(!ui.value.cameraOn),
                contentColor = colors.tint(!ui.value.cameraOn),
                onClick = {
                    engine.setCameraEnabled(!ui.value.cameraOn)
                },
            )
            // Highlighted while frontCamera is false; switchCamera takes no argument, so the
            // engine picks the next camera.
            CallControlButton(
                imageVector = Icons.Filled.Cameraswitch,
                containerColor = colors.bg(!ui.value.frontCamera),
                contentColor = colors.tint(!ui.value.frontCamera),
                onClick = { engine.switchCamera() },
            )
            CallControlButton(
                imageVector = if (ui.value.sharingScreen) Icons.Filled.StopScreenShare else Icons.Filled.ScreenShare,
                containerColor = colors.bg(ui.value.sharingScreen),
                contentColor = colors.tint(ui.value.sharingScreen),
                onClick = {
                    if (ui.value.sharingScreen) {
                        engine.stopScreenShare()
                    } else {
                        // Starting a share only opens the system capture-consent screen; anything
                        // done after approval runs in shareLauncher's result callback, not here.
                        projectionManager.createScreenCaptureIntent().also {
                            shareLauncher.launch(it)
                        }
                    }
                },
            )
        }
        if (ui.value.guest) {
            Box(contentAlignment = Alignment.TopStart) {
                // chatShown flips first, so the check below sees the new value and
                // setChatOpen(true) is sent only when the panel opens.
                CallControlButton(
                    imageVector = Icons.Filled.Chat,
                    containerColor = colors.bg(chatShown.value),
                    contentColor = colors.tint(chatShown.value),
                    onClick = {
                        chatShown.value = !chatShown.value
                        if (chatShown.value) engine.setChatOpen(true)
                    }
                )
                // Unread badge, capped at 9, shown only while the chat is hidden
                if (ui.value.chatUnread > 0 && !chatShown.value) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE23B3B)),
                        contentAlignment = Alignment.Center
                    ) {
                        // For example, 14 unread shows as 9; zero never reaches here because the
                        // badge is skipped.
                        Text(
                            text = ui.value.chatUnread.coerceAtMost(9).toString(),
                            color = Color.White,
                            fontSize = 10.sp
                        )
                    }
                }
            }
        }
        // Hang-up is larger (60dp) and fixed red regardless of colors; onEnd is passed straight
        // through.
        CallControlButton(
            imageVector = Icons.Filled.CallEnd,
            containerColor = Color(0xFFE23B3B),
            contentColor = Color.White,
            onClick = onEnd,
            size = 60.dp,
        )
    }
}
