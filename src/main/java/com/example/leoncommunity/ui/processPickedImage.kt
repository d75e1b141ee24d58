package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.example.leoncommunity.media.Attachments

/** A picked image made ready to send: an upright JPEG no larger than the photo size, with its
 *  decoded preview; null when the Uri can't be read as an image. */
internal fun processPickedImage(ctx: Context, uri: Uri): PickedImage? = try {
    val jpeg = Attachments.compressPhoto(ctx, uri).file
    val bytes = try { jpeg.readBytes() } finally { jpeg.delete() }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { PickedImage(bytes, BitmapPainter(it.asImageBitmap())) }
} catch (_: Exception) {
    null
}
