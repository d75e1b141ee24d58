/*
 * Draws WebRTC frames into this TextureView through an EglRenderer whose EGL surface follows the
 * view's SurfaceTexture. The view is its own texture listener: init sets up the renderer once and
 * binds any existing texture, later callbacks bind, rescale or release the surface, and onFrame
 * forwards frames. Texture callbacks before init are ignored, and release allows init to run
 * again.
 */
package com.example.leoncommunity.call

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView

import java.util.concurrent.CountDownLatch

import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * TextureView video sink that hand-manages the SurfaceTexture lifecycle via
 * TextureView.SurfaceTextureListener.
 */
class TextureViewRenderer(context: Context) : TextureView(context), TextureView.SurfaceTextureListener, VideoSink {
    private val renderer = EglRenderer("local-texture")
    private var initialized = false

    init { surfaceTextureListener = this }

    fun init(eglContext: EglBase.Context) {
        if (initialized) return
        renderer.init(eglContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
        initialized = true
        // If a texture is already available, bind it now rather than waiting for
        // the next callback.
        surfaceTexture?.let { onSurfaceTextureAvailable(it, width, height) }
    }

    fun setMirror(mirror: Boolean) { renderer.setMirror(mirror) }
    override fun onFrame(frame: VideoFrame) { renderer.onFrame(frame) }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        if (!initialized) return
        renderer.createEglSurface(st)
        // The aspect ratio is width over height, so 1280 by 720 gives about 1.78; zero sizes are
        // skipped to avoid dividing by zero.
        if (w > 0 && h > 0) renderer.setLayoutAspectRatio(w.toFloat() / h)
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        if (w > 0 && h > 0) renderer.setLayoutAspectRatio(w.toFloat() / h)
    }
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // Block until the GL thread has dropped its surface.
        val latch = CountDownLatch(1)
        renderer.releaseEglSurface { latch.countDown() }
        try { latch.await() } catch (_: InterruptedException) {}
        // Returning true lets TextureView release the SurfaceTexture once the GL thread has
        // finished with it.
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit

    fun release() {
        if (initialized) renderer.release()
        initialized = false
    }
}
