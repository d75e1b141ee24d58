package com.example.leoncommunity.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState

internal class ShotCaptureCallback(
    private val onShot: (Bitmap) -> Unit,
    private val front: MutableState<Boolean>,
    private val taking: MutableState<Boolean>,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        val rot: Int = image.imageInfo.rotationDegrees
        // toBitmap() returns a separate bitmap, so the proxy can be closed right away.
        val raw: Bitmap = image.toBitmap()
        image.close()
        // Downscale so the longest side is at most 1280 and fold the rotation+mirror into one matrix.
        val longest: Int = maxOf(raw.width, raw.height)
        // Never upscales: a 4000x3000 frame gives sc = 0.32, so 1280x960, while anything at most
        // 1280 keeps scale 1.
        val sc: Float = minOf(1280f / longest.toFloat(), 1f)
        val m: Matrix = Matrix().apply {
            postScale(sc, sc)
            postRotate(rot.toFloat())
            // Mirroring follows rotation, so front-camera shots flip horizontally in the upright
            // frame.
            if (front.value) postScale(-1f, 1f)
        }
        val out: Bitmap = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
            .copy(Bitmap.Config.ARGB_8888, false)
        raw.recycle()
        // Cleared before onShot so the handler sees capture finished.
        taking.value = false
        onShot(out)
    }

    override fun onError(exception: ImageCaptureException) {
        // An error resets the flag but delivers no shot.
        taking.value = false
    }
}
