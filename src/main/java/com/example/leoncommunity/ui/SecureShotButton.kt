/*
 * Draws the in-app screenshot tab at the window's right edge and the review screen of a captured
 * shot. Its state lives in remembered values that the gesture helpers and action callbacks
 * receive: awake restarts the dim timer, menu opens the tab's menu, hidden takes the tab out of
 * the picture, and flash replays the white flash. shotChat and shot hold the capture. While shot
 * is set the tab is not shown and the review overlay is, and editing swaps the review for
 * ShotEditor. The tab's height comes from SecureShot.y scaled by the window height.
 * SecureShot.collapsed picks between the thin handle and the full tab, each in its own
 * AnimatedVisibility.
 */
package com.example.leoncommunity.ui

import android.app.Activity
import android.media.MediaActionSound
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.ui.HackerFx.Neon
import java.io.File
import kotlinx.coroutines.delay

/**
 * Only the left corners are rounded, since the tab sits flush against the right edge.
 */
private val TabShape = RoundedCornerShape(topStart = 14.dp, bottomStart = 14.dp)

/**
 * The screenshot tab on the right edge of the app's windows (SecureTabService lays it over them).
 * A tap takes a screenshot of the window, kept in the app, and shows it with Mark up (ShotEditor),
 * Send and Delete. › (or a swipe to the right) tucks the tab into the edge as a thin handle that a
 * tap or a swipe to the left brings back; a drag up or down moves it; a long press opens its menu.
 * Left alone it dims.
 */
@Composable
fun SecureShotButton() {
    // The activity is needed for the capture; in any other context nothing is drawn.
    val ctx = LocalContext.current
    val activity = ctx as? Activity ?: return
    val scope = rememberCoroutineScope()
    // Bumped by every touch of the tab: it wakes from dimmed.
    val awake = remember { mutableIntStateOf(0) }
    val menu = remember { mutableStateOf(false) }
    // True while the window is captured, so the tab is not in its own picture.
    val hidden = remember { mutableStateOf(false) }
    // Each increment replays the flash. It starts at 0, which the effect skips, so the first
    // composition does not flash.
    val flash = remember { mutableIntStateOf(0) }
    // The chat for "Send to this chat"; that action is offered only when this is not null.
    val shotChat = remember { mutableStateOf<Long?>(null) }
    // The shot's file and its decoded image. While it is set, the tab is not shown and the review
    // is.
    val shot = remember { mutableStateOf<Pair<File, ImageBitmap>?>(null) }
    val editing = remember { mutableStateOf(false) }
    // One MediaActionSound per composition, handed to ShutterDisposable for the time the button is
    // composed.
    val shutter = remember { MediaActionSound() }
    DisposableEffect(shutter) { ShutterDisposable(shutter) }
    var dim by remember { mutableStateOf(false) }
    // Each touch cancels the running wait and starts a new one, so the tab dims 4 s after the last
    // touch.
    LaunchedEffect(awake.intValue) { dim = false; delay(4_000); dim = true }
    val flashAlpha = remember { Animatable(0f) }
    // A flash jumps to 80 % white and fades to nothing over 300 ms.
    LaunchedEffect(flash.intValue) {
        if (flash.intValue > 0) { flashAlpha.snapTo(0.8f); flashAlpha.animateTo(0f, tween(300)) }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The window height in pixels. It both places the tab and is the key of the move gesture,
        // which restarts when the height changes.
        val h = constraints.maxHeight.toFloat()
        // The horizontal distance a swipe must cover to tuck or bring back the tab.
        val swipePx = with(LocalDensity.current) { 24.dp.toPx() }
        // Up and down moves the tab; where it is let go is kept.
        val moveIt = Modifier.pointerInput(h) {
            DragYController(awake, ctx, h).execute(this)
        }
        // SecureShot.y is scaled by the height, so a y of 0.5 in a 2000 px window places the tab
        // 1000 px down. The same placement serves both the handle and the full tab.
        val place = Modifier.align(Alignment.TopEnd).offset(SecureShotButtonOffsetFn(SecureShot.y * h))
        // The tab shows only when switched on, not during a capture, and not while a shot is on
        // screen.
        val show = SecureShot.enabled && !hidden.value && shot.value == null
        // The handle and the full tab have opposite conditions on collapsed, so at most one of
        // them is visible at a time.
        AnimatedVisibility(
            show && SecureShot.collapsed, place,
            enter = slideInHorizontally(initialOffsetX = SecureShotButtonIdentityA()),
            exit = slideOutHorizontally(targetOffsetX = SecureShotButtonIdentityB()),
        ) { SecureShotButtonHintContent(moveIt, ctx, awake, swipePx) }
        AnimatedVisibility(
            show && !SecureShot.collapsed, place,
            enter = slideInHorizontally(initialOffsetX = SecureShotButtonIdentityA()),
            exit = slideOutHorizontally(targetOffsetX = SecureShotButtonIdentityB()),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The menu takes the place of the first-use hint. The hint shows only while the
                // menu is closed and until "Got it" is tapped.
                if (menu.value) {
                    Column(Modifier.padding(end = 6.dp).clip(RoundedCornerShape(14.dp)).background(Glass)
                        .border(1.dp, Neon.copy(alpha = 0.5f), RoundedCornerShape(14.dp)).padding(vertical = 4.dp)) {
                        TabMenuItem(Icons.Filled.ChevronRight, "Tuck into the edge", SecureShotCollapse(ctx, awake, menu))
                        TabMenuItem(Icons.Filled.VisibilityOff, "Hide the tab", SecureShotButtonHideTab(ctx, menu))
                    }
                } else if (!SecureShot.hintSeen) {
                    Column(Modifier.padding(end = 6.dp).widthIn(max = 220.dp).clip(RoundedCornerShape(14.dp))
                        .background(Glass).padding(10.dp)) {
                        Text("Screenshots stay in the app. Tap to capture, › tucks the tab away, drag to move, hold for more.",
                            color = Color.White, fontSize = 12.sp)
                        Text("Got it", Modifier.align(Alignment.End).clickable(onClick = SecureShotButtonSeenHint(ctx)).padding(top = 6.dp),
                            color = Neon, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // The tab dims to 45 % when idle, but stays fully opaque while its menu is open.
                Column(
                    Modifier.width(44.dp).alpha(if (dim && !menu.value) 0.45f else 1f).clip(TabShape)
                        .background(Glass).border(1.dp, Neon, TabShape),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Three handlers share the icon's box: taps and long press, a horizontal swipe
                    // to tuck, and the vertical move.
                    Box(
                        Modifier.size(44.dp, 48.dp)
                            .pointerInput(Unit) { secureShotTapGestures(awake, menu, scope, activity, ctx, shutter, hidden, flash, shotChat, shot) }
                            .pointerInput(Unit, SecureShotButtonDragDetector(swipePx, ctx, menu))
                            .then(moveIt),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.CenterFocusStrong, "Take a screenshot", Modifier.size(22.dp), tint = Neon) }
                    // The strip under the icon runs the same collapse action as the menu's first
                    // item.
                    Box(Modifier.fillMaxWidth().clickable(onClick = SecureShotCollapse(ctx, awake, menu)).padding(vertical = 4.dp),
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.ChevronRight, "Tuck the tab away", Modifier.size(16.dp), tint = Neon.copy(alpha = 0.7f))
                    }
                }
            }
        }
        // The white layer covers the screen only while the flash animation is above zero.
        if (flashAlpha.value > 0f) Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = flashAlpha.value)))

        shot.value?.let { (file, img) ->
            if (editing.value) {
                // Cancel returns to the review of the same shot. OnShotEdited receives the file
                // and the shot state to act on.
                ShotEditor(img.asAndroidBitmap(), onCancel = { editing.value = false }, onDone = OnShotEdited(scope, editing, file, shot))
            } else {
                // The shot: mark it up, send it to the chat on screen or to one picked from the
                // list, or delete it. Taps around it do nothing to the app behind.
                Box(
                    Modifier.fillMaxSize().background(Color(0xE6000000))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("> SCREENSHOT", color = Neon, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace, letterSpacing = 1.5.sp)
                        Spacer(Modifier.height(10.dp))
                        // fill = false lets a tall image shrink so the text and buttons below
                        // still fit, without stretching a small one.
                        Image(img, "Screenshot", Modifier.weight(1f, fill = false).clip(RoundedCornerShape(12.dp))
                            .border(1.dp, Neon.copy(alpha = 0.4f), RoundedCornerShape(12.dp)))
                        Spacer(Modifier.height(8.dp))
                        Text("Kept in the app, not in the gallery.", color = Color(0xFF9FB3AC), fontSize = 12.sp)
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ShotAction(Icons.Filled.Edit, "Mark up", SetEditingTrue(editing))
                            // This action is offered only when the capture recorded a chat.
                            if (shotChat.value != null) ShotAction(Icons.AutoMirrored.Filled.Send, "Send to this chat",
                                SendShotToChat(ctx, activity, file, shotChat, shot))
                            ShotAction(Icons.Filled.Forum, "Send to a chat", SendShotWithoutChat(ctx, activity, file, shot))
                            ShotAction(Icons.Filled.Delete, "Delete", DeleteShotFile(file, shot))
                        }
                    }
                }
            }
        }
    }
}

/**
 * A row of the tab's long-press menu.
 */
@Composable
private fun TabMenuItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = Neon)
        Spacer(Modifier.width(8.dp))
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}

/**
 * One of the review screen's buttons: an icon over a short label on a glass tile.
 */
@Composable
private fun ShotAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(14.dp)).background(Glass).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = Neon)
        Text(label, color = Color.White, fontSize = 11.sp)
    }
}
