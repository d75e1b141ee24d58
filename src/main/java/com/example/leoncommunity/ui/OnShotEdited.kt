/*
 * Callback for a finished edit: it leaves editing mode at once, then launches ApplyEditedShot in
 * the given scope. The editing flag is therefore already false before the file write and the shot
 * update complete.
 */
package com.example.leoncommunity.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OnShotEdited(
    private val scope: CoroutineScope,
    private val editingState: MutableState<Boolean>,
    private val file: File,
    private val shotState: MutableState<Pair<File, ImageBitmap>?>,
) : (Bitmap) -> Unit {
    override fun invoke(edited: Bitmap) {
        editingState.value = false
        scope.launch { ApplyEditedShot(file, edited, shotState).execute() }
    }
}
