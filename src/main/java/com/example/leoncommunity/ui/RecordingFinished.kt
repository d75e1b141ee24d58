/*
 * Runs when a video-note recording ends: the recorder is always released, and a null file stops
 * there. Otherwise replyTo and quote go to clearCompose, and FaceFx.deliver runs on Uploads.scope
 * with two callbacks. One registers a processing PendingUpload under the contact id; the other
 * uploads the output only if Uploads.wanted still holds for that local id, else deletes it.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.media.FaceFx
import com.example.leoncommunity.media.VideoNoteRecorder
import java.io.File
import kotlinx.coroutines.launch

internal class RecordingFinished(
    private val videoRec: VideoNoteRecorder,
    private val contact: Contact,
    private val replyTo: MutableState<Message?>,
    private val quote: MutableState<String?>,
    private val ctx: Context,
    private val reply: Long?,
    private val onSent: (Message) -> Unit,
) : (File?, Long) -> Unit {
    override fun invoke(file: File?, durMs: Long) {
        videoRec.release()
        if (file != null) {
            clearCompose(replyTo, quote)
            val localId = newLocalId(); val peerId = contact.id
            // Longer recordings are clamped, so 75 000 ms becomes 60 000 ms.
            val dur = durMs.coerceAtMost(60_000L)
            Uploads.scope.launch {
                FaceFx.deliver(ctx, file,
                    { note -> Uploads.holding(peerId, PendingUpload(
                        localId, "video_note", file, dur, emptyList(),
                        processing = true, faceNote = note, replyTo = reply)) },
                    { out ->
                        if (Uploads.wanted(peerId, localId))
                            upload(ctx, contact, onSent, PendingUpload(localId, "video_note", out, dur, emptyList(), replyTo = reply))
                        else out.delete()
                    })
            }
        }
    }
}
