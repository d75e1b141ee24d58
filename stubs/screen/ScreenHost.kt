/*
 * Stand-in for what the phone's system gives a screen recording, which Robolectric lacks: the
 * screen-capture consent's answer, carrying a media projection from the system server (a token
 * that allows video and audio capture and tells when it was stopped), and a microphone that
 * delivers silence at its real pace (Robolectric's AudioRecord answers every read at once).
 * The encoders, the muxer and the virtual display are Robolectric's own.
 */
package stubs.screen

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import org.robolectric.shadows.ShadowAudioRecord

object ScreenHost {
    /** True once the app has stopped the projection it was given. */
    @Volatile var stopped = false

    /** The result data of a consent the user accepted. */
    fun consent(): Intent {
        stopped = false
        return Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Token().asBinder())
    }

    /** A microphone that hears silence at 44.1 kHz mono: a read waits until that much sound has
     *  come in since the first one. */
    fun microphone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        private var start = 0L
        private var given = 0L

        override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            if (start == 0L) start = System.nanoTime()
            given += size
            while ((System.nanoTime() - start) * 44_100 / 1_000_000_000L < given) Thread.sleep(2)
            a.fill(0, offset, offset + size)
            return size
        }
    })

    private class Token : IMediaProjection.Stub() {
        override fun start(cb: IMediaProjectionCallback?) {}
        override fun stop() { stopped = true }
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(cb: IMediaProjectionCallback?) {}
        override fun unregisterCallback(cb: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) {}
    }
}
