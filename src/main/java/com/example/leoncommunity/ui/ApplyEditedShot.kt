/*
 * Writes an edited bitmap over the shot file on the IO dispatcher, then publishes the file and
 * bitmap as the current shot.
 */
package com.example.leoncommunity.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApplyEditedShot(
    private val file: File,
    private val edited: Bitmap,
    private val shotState: MutableState<Pair<File, ImageBitmap>?>,
) {
    suspend fun execute() {
        withContext(Dispatchers.IO) { SaveEditedShot(file, edited).save() }
        // This still runs when the save failed, because SaveEditedShot swallows exceptions.
        shotState.value = file to edited.asImageBitmap()
    }
}
