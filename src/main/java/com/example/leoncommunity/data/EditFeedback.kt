/*
 * Sends an edited feedback post as a multipart form (kind, subject, body, keep[] entries, new
 * images) to the feedback endpoint for id, on the IO dispatcher.
 */
package com.example.leoncommunity.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MultipartBody

/** Feedback-Beitrag nachträglich ändern. */
suspend fun editFeedback(
    kind: String, subject: String, body: String, keep: List<String>,
    ctx: Context, id: Long, images: List<ByteArray>,
) {
    withContext(Dispatchers.IO) {
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kind", kind)
            .addFormDataPart("subject", subject)
            .addFormDataPart("body", body)
        // Adds one keep[] part per entry, or none when keep is empty.
        keep.forEach { mb.addFormDataPart("keep[]", it) }
        Api.multipart(ctx, Api.BASE + "/feedback/" + id, Api.images(mb, images).build())
    }
}
