/*
 * Deletes the shot file and clears the current shot; the state is cleared even when delete returns
 * false.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

internal class DeleteShotFile(
    private val file: File,
    private val shotState: MutableState<Pair<File, ImageBitmap>?>,
) : () -> Unit {
    override fun invoke() {
        file.delete()
        shotState.value = null
    }
}
