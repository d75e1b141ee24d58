// Stand-in for the phone's cameras as CameraX's ProcessCameraProvider finds them (no camera under
// Robolectric): binding always succeeds on a camera with nothing to move (focus and zoom are done
// at once). Compiled with the tests, it comes before the AAR's class on the test class path.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.internal.ImmutableZoomState
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.lang.reflect.Proxy

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        // Focus and zoom are done at once; the zoom stays at 1x.
        val control = part(CameraControl::class.java) { Futures.immediateFuture(null) }
        val zoom = MutableLiveData(ImmutableZoomState.create(1f, 1f, 1f, 0f))
        val info = part(CameraInfo::class.java) { name -> if (name == "getZoomState") zoom else null }
        return part(Camera::class.java) { name -> when (name) { "getCameraControl" -> control; "getCameraInfo" -> info; else -> null } }
    }

    fun unbind(vararg useCases: UseCase) {}

    fun unbindAll() {}

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.transform(waitFor ?: Futures.immediateFuture(Unit), { ProcessCameraProvider() }, MoreExecutors.directExecutor())

        /** Set by a test: the camera is found only once this is done (a slow one's); by default at once. */
        var waitFor: ListenableFuture<Unit>? = null

        /** A [c] equal only to itself that answers its other calls by name. */
        private fun <T> part(c: Class<T>, answer: (String) -> Any?): T = c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { p, m, a ->
            when (m.name) { "equals" -> p === a!![0]; "hashCode" -> System.identityHashCode(p); "toString" -> "${c.simpleName} stand-in"; else -> answer(m.name) }
        })
    }
}
