/*
 * Saves a message's file to the gallery as a no-argument click action: the save runs on the IO
 * dispatcher inside the given scope, and a short toast then reports whether it succeeded.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.widget.Toast
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.Attachments
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PhotoSaveAction(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val file: File,
    private val m: Message,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // The file's own name is used when the message has no file name.
                Attachments.saveToGallery(ctx, file, m.mime, m.fileName ?: file.name)
            }
            Toast.makeText(ctx, if (ok) "Saved to gallery" else "Couldn't save", Toast.LENGTH_SHORT).show()
        }
    }
}
