/*
 * Turns a CameraX still capture into an upright bitmap no more than 1080 pixels on its longest
 * side, then hands it to onShot. Failures are only logged.
 */
package com.example.leoncommunity.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy

class ShotCallback internal constructor(
    private val onShot: (Bitmap) -> Unit
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        val deg = image.imageInfo.rotationDegrees
        val bmp = image.toBitmap()
        // The proxy is closed right after conversion, which releases the capture before the slower
        // rotate and scale work.
        image.close()
        val oriented = if (deg == 0) bmp else {
            val w = bmp.width
            val h = bmp.height
            val m = Matrix().apply { postRotate(deg.toFloat()) }
            // createBitmap can return its source, so the source is recycled only when a new bitmap
            // came back.
            Bitmap.createBitmap(bmp, 0, 0, w, h, m, true)
                .takeIf { it != bmp }?.also { bmp.recycle() } ?: bmp
        }
        val maxSide = 1080f
        // For example, 3024x4032 gives a scale of about 0.268, so about 810x1080. Images already
        // within 1080 get a scale of at least 1 and are left as they are.
        val scale = maxSide / maxOf(oriented.width, oriented.height)
        val scaled = if (scale < 1f)
            Bitmap.createScaledBitmap(
                oriented,
                (oriented.width * scale).toInt(),
                (oriented.height * scale).toInt(),
                true
            ).takeIf { it != oriented }?.also { oriented.recycle() } ?: oriented
        else oriented
        onShot(scaled)
    }
    override fun onError(e: ImageCaptureException) {
        Log.w("LeonFace", "test photo: $e")
    }
}
