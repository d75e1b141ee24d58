/*
 * Uploads JPEG bytes as the single multipart form part named avatar, sends the bearer token, and
 * returns the avatar value from the reply.
 */
package com.example.leoncommunity.data

import android.content.Context

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun uploadAvatarBody(jpeg: ByteArray, ctx: Context): String? {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
        "avatar", "avatar.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()),
    ).build()
    val req = Request.Builder().url("${Api.BASE}/profile/avatar")
        .header("Authorization", "Bearer ${Api.token(ctx)}").post(body).build()
    // A blank or absent avatar field comes back as null rather than an empty string.
    return Api.exec(req).optString("avatar").takeIf { it.isNotBlank() }
}
