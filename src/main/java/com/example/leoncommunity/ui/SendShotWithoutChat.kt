/*
 * Sends the shot file through SecureShot.send with a null chat id, then clears the current shot;
 * unlike SendShotToChat, it reads no chat state.
 */
package com.example.leoncommunity.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

internal class SendShotWithoutChat(
    private val ctx: Context,
    private val activity: Activity?,
    private val file: File,
    private val shotState: MutableState<Pair<File, ImageBitmap>?>,
) : () -> Unit {
    override fun invoke() {
        SecureShot.send(ctx, activity, file, null)
        shotState.value = null
    }
}
