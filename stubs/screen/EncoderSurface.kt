/*
 * Stand-in for the phone's hardware video encoder's input surface (Robolectric's MediaCodec has
 * none): the surface a virtual display mirrors the screen into. Nothing drawn into it is encoded,
 * so a recording holds its sound track only. Robolectric's MediaCodec does the rest; a test takes
 * this shadow with @Config(shadows = [EncoderSurface::class]).
 */
package stubs.screen

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class EncoderSurface : ShadowMediaCodec() {
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}
