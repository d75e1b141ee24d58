/*
 * Sends the shot file through SecureShot.send with the chat id held in shotChatState, then clears
 * the current shot. The id is read when the callback runs and may be null.
 */
package com.example.leoncommunity.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

internal class SendShotToChat(
    private val ctx: Context,
    private val activity: Activity?,
    private val file: File,
    private val shotChatState: MutableState<Long?>,
    private val shotState: MutableState<Pair<File, ImageBitmap>?>,
) : () -> Unit {
    override fun invoke() {
        SecureShot.send(ctx, activity, file, shotChatState.value)
        shotState.value = null
    }
}
