/*
 * Posts a reply to feedback item id on the IO dispatcher, choosing a JSON body or a multipart form
 * depending on whether any images are attached.
 */
package com.example.leoncommunity.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import org.json.JSONObject

suspend fun replyFeedback(
    images: List<ByteArray>,
    id: Long,
    body: String,
    ctx: Context
): Unit = withContext(Dispatchers.IO) {
    // With no images only the body goes as JSON; otherwise it becomes a form field beside the
    // image parts.
    if (images.isEmpty()) {
        val url = "${Api.BASE}/feedback/$id/reply"
        Api.post(url, JSONObject().put("body", body).toString(), Api.token(ctx))
    } else {
        Api.multipart(
            ctx,
            "${Api.BASE}/feedback/$id/reply",
            Api.images(
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("body", body),
                images
            ).build()
        )
    }
}
