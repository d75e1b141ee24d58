/*
 * Submits new feedback on the IO dispatcher, as JSON when there are no images and as a multipart
 * form when there are; both carry kind, subject, body and a fixed app value of community.
 */
package com.example.leoncommunity.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import org.json.JSONObject

suspend fun sendFeedback(
    images: List<ByteArray>,
    kind: String,
    subject: String,
    body: String,
    ctx: Context
): Unit = withContext(Dispatchers.IO) {
    // Both branches send the same four fields, so a field added to one belongs in the other too.
    if (images.isEmpty()) {
        val url = "${Api.BASE}/feedback"
        val json = JSONObject()
            .put("kind", kind)
            .put("subject", subject)
            .put("body", body)
            .put("app", "community")
            .toString()
        Api.post(url, json, Api.token(ctx))
    } else {
        Api.multipart(
            ctx,
            "${Api.BASE}/feedback",
            Api.images(
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("kind", kind)
                    .addFormDataPart("subject", subject)
                    .addFormDataPart("body", body)
                    .addFormDataPart("app", "community"),
                images
            ).build()
        )
    }
}
