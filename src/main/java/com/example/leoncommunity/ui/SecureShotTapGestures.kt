/*
 * Sets up the SecureShot button's tap handling. A long press goes to secureShotLongPress, which
 * gets only the awake counter and the menu flag. A short tap first increments the awake counter
 * and then passes all of the shared Compose state to takeSecureShot.
 */
package com.example.leoncommunity.ui

import android.app.Activity
import android.content.Context
import android.media.MediaActionSound
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

// Kurzer Tap = Foto (weckt den Button), langer Druck = Menü.
internal suspend fun PointerInputScope.secureShotTapGestures(
    awake: MutableIntState,
    menu: MutableState<Boolean>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    activity: Activity,
    ctx: Context,
    shutter: MediaActionSound,
    hidden: MutableState<Boolean>,
    flash: MutableIntState,
    shotChat: MutableState<Long?>,
    shot: MutableState<Pair<File, ImageBitmap>?>,
) {
    // detectTapGestures suspends and keeps handling gestures until the pointerInput coroutine that
    // calls it is cancelled. The long-press handler is created once, when this call is made, not
    // again for each press.
    detectTapGestures(
        onLongPress = secureShotLongPress(awake, menu),
        onTap = {
            awake.intValue += 1
            takeSecureShot(
                coroutineScope,
                menu,
                activity,
                ctx,
                shutter,
                hidden,
                flash,
                shotChat,
                shot,
            )
        },
    )
}
