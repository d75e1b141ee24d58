package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.example.leoncommunity.media.Attachments
import kotlinx.coroutines.CoroutineScope
import java.io.ByteArrayOutputStream
import java.io.File

internal class CompressJpeg(
    private val ctx: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        // Compress via the shared media compressor, then centre-crop to a
        // square and scale it for the avatar.
        val compressed = Attachments.compressPhoto(ctx, uri).file
        // A null decode fails the whole call as not an image.
        val src = decodeSampled(compressed, 1280) ?: throw IllegalArgumentException("Not an image")
        val side = minOf(src.width, src.height)
        // Centre crop: a 1280x960 source gives side 960 and offsets 160 and 0.
        val square =
            Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        // Output is always 640x640, so smaller crops are upscaled.
        val scaled = Bitmap.createScaledBitmap(square, 640, 640, true)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 88, out)
        return out.toByteArray()
    }
}

/**
 * Decodes the picture in [file], sampled down by powers of two while both sides stay at least
 * [maxPx]; null when it is no picture.
 */
internal fun decodeSampled(file: File, maxPx: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (bounds.outWidth / (sample * 2) >= maxPx && bounds.outHeight / (sample * 2) >= maxPx) sample *= 2
    return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
}
