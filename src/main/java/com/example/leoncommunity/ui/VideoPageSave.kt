package com.example.leoncommunity.ui

import android.content.Context
import android.widget.Toast
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.Attachments
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the video into the gallery off the main thread and reports the result in a toast.

internal suspend fun saveVideoToGallery(ctx: Context, file: File, m: Message) {
    // withContext resumes on the caller's dispatcher, so the toast is shown from there.
    val ok = withContext(Dispatchers.IO) {
        // Falls back to the file's own name.
        Attachments.saveToGallery(ctx, file, m.mime, m.fileName ?: file.name)
    }
    Toast.makeText(ctx, if (ok) "Saved to gallery" else "Couldn't save", Toast.LENGTH_SHORT).show()
}
