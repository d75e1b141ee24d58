// Stand-in for the camera's still capture (CameraX's ImageCapture, whose pictures come from the
// device): takePicture hands the callback [ImageCapture.frame], what the lens sees, with
// [ImageCapture.rotation] as the degrees that turn it upright.
// Compiled with the tests, it comes before the AAR's class on the test class path.
package androidx.camera.core

import android.graphics.Bitmap
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase(ImageCaptureConfig(OptionsBundle.emptyBundle())) {
    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureStarted() {}
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
        open fun onCaptureProcessProgressed(progress: Int) {}
        open fun onPostviewBitmapAvailable(bitmap: Bitmap) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val bmp = frame.copy(Bitmap.Config.ARGB_8888, false)
        val info = proxy(ImageInfo::class.java) { name -> if (name == "getRotationDegrees") rotation else null }
        val image = proxy(ImageProxy::class.java) { name ->
            when (name) { "toBitmap" -> bmp; "getImageInfo" -> info; "getWidth" -> bmp.width; "getHeight" -> bmp.height; else -> null }
        }
        executor.execute { callback.onCaptureStarted(); callback.onCaptureSuccess(image) }
    }

    override fun getDefaultConfig(applyDefaultConfig: Boolean, factory: UseCaseConfigFactory): UseCaseConfig<*>? = null
    override fun getUseCaseConfigBuilder(config: Config): UseCaseConfig.Builder<*, *, *> = throw UnsupportedOperationException()

    companion object {
        /** What the lens sees: a 640×480 picture unless a test sets another. */
        @JvmStatic
        var frame: Bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        /** The picture's rotationDegrees: 0 (upright) unless a test sets another. */
        @JvmStatic
        var rotation = 0

        private fun <T> proxy(c: Class<T>, answer: (String) -> Any?): T =
            c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, m, _ -> answer(m.name) })
    }
}
