/*
 * Saves a message's media to the gallery: fetches the file through Api, writes it on the IO
 * dispatcher, and shows a toast with the result.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.widget.Toast
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.Attachments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveToGalleryAction(
    private val context: Context,
    private val message: Message,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed fetch or null media yields null, which shows the failure toast and stops.
        val file = try {
            Api.mediaFile(context, message.media!!)
        } catch (e: Exception) {
            null
        }
        if (file == null) {
            Toast.makeText(context, "Couldn't save", Toast.LENGTH_SHORT).show()
            return
        }
        // Writing runs on the IO dispatcher; without a fileName, the fetched file's own name is
        // used.
        val ok = withContext(Dispatchers.IO) {
            Attachments.saveToGallery(
                context,
                file,
                message.mime,
                message.fileName ?: file.name,
            )
        }
        Toast.makeText(
            context,
            if (ok) "Saved to gallery" else "Couldn't save",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
