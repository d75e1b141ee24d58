package com.example.leoncommunity.ui

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

// Writes the edited bitmap as PNG; any I/O failure is swallowed and yields Unit.
internal class SaveEditedShot(
    private val file: File,
    private val edited: Bitmap,
) {
    /**
     * Returns compress's Boolean when the write runs, or Unit when any exception is swallowed.
     */
    fun save(): Any =
        try {
            FileOutputStream(file).use {
                // PNG is lossless, so the quality argument of 100 is ignored.
                edited.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        } catch (e: Exception) {
            Unit
        }
}
