/*
 * Saves a message's media into Downloads: fetches the file through Api, writes it on the IO
 * dispatcher, and reports the outcome in a toast.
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

internal class SaveToDownloadsAction(
    private val context: Context,
    private val message: Message,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception, including the one thrown for a null media value, becomes null and ends in
        // the failure toast.
        val file = try {
            Api.mediaFile(context, message.media!!)
        } catch (e: Exception) {
            null
        }
        if (file == null) {
            Toast.makeText(context, "Couldn't save", Toast.LENGTH_SHORT).show()
            return
        }
        // Writing runs on the IO dispatcher; when fileName is null the name falls back to kind-id,
        // so a kind of photo and id 42 give photo-42.
        val ok = withContext(Dispatchers.IO) {
            Attachments.saveToDownloads(
                context,
                file,
                message.mime,
                message.fileName ?: "${message.kind}-${message.id}",
            )
        }
        Toast.makeText(
            context,
            if (ok) "Saved to Downloads/Leon Community" else "Couldn't save",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
