/*
 * Picks a send kind from the MIME type and the compress flag. Non-GIF images become compressed
 * photos and videos are compressed under the upload cap. Anything else, or any pick without
 * compress, is copied as a file.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.net.Uri
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.media.Attachments
import com.example.leoncommunity.media.Picked
import com.example.leoncommunity.media.VideoCompressor

internal suspend fun pickForSend(ctx: Context, uri: Uri, o: Outgoing): Pair<String, Picked> {
    val mime = Attachments.describe(ctx, uri).third
    return when {
        (o as Outgoing.Visual).compress && mime.startsWith("image/") && !mime.contains("gif") ->
            "photo" to Attachments.compressPhoto(ctx, uri)
        o.compress && mime.startsWith("video/") ->
            "video" to VideoCompressor.prepare(ctx, uri, Api.MAX_UPLOAD_BYTES)
        else -> "file" to Attachments.copyOriginal(ctx, uri, Api.MAX_UPLOAD_BYTES)
    }
}
