/*
 * Stand-ins for WebRTC's video side (see PeerConnection.kt) and for the device's cameras and
 * screen capture: Camera2Enumerator lists two cameras, "0" (back) and "1" (front); a capturer
 * reports started/stopped to its source and switches between them; ScreenCapturerAndroid does the
 * same for the screen. No GL context and no frames: EglBase, the renderers and the texture helper
 * keep only their flags.
 */
package org.webrtc

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.projection.MediaProjection
import android.view.SurfaceView

interface EglBase {
    interface Context { fun getNativeEglContext(): Long }

    fun getEglBaseContext(): Context
    fun release()

    companion object {
        @JvmField val CONFIG_PLAIN = intArrayOf(0)
        // Creates no EGL context: the native context is always 0 and release does nothing, unlike
        // the real EglBase, which owns a display, context and surface.
        @JvmStatic fun create(): EglBase = object : EglBase {
            private val context = object : Context { override fun getNativeEglContext() = 0L }
            override fun getEglBaseContext() = context
            override fun release() {}
        }
    }
}

class VideoFrame

fun interface VideoSink { fun onFrame(frame: VideoFrame) }

class RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
    interface GlDrawer { fun release() }
}

class GlRectDrawer : RendererCommon.GlDrawer { override fun release() {} }

class EglRenderer(private val name: String) : VideoSink {
    @Volatile var mirror = false
        private set
    fun init(sharedContext: EglBase.Context?, configAttributes: IntArray, drawer: RendererCommon.GlDrawer) {}
    fun createEglSurface(surfaceTexture: SurfaceTexture) {}
    fun setMirror(mirror: Boolean) { this.mirror = mirror }
    fun setLayoutAspectRatio(layoutAspectRatio: Float) {}
    override fun onFrame(frame: VideoFrame) {}
    fun releaseEglSurface(completionCallback: Runnable) { completionCallback.run() }
    fun release() {}
}

open class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun setMirror(mirror: Boolean) {}
    override fun onFrame(frame: VideoFrame) {}
    fun release() {}
}

class SurfaceTextureHelper private constructor(private val name: String) {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper(threadName)
    }
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
    fun isScreencast(): Boolean
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String)
    }
    fun switchCamera(switchEventsHandler: CameraSwitchHandler)
}

/** A capturer that starts, stops and switches like the real one, on the stand-in thread. */
private open class StandInCapturer(@Volatile var device: String, private val screencast: Boolean) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    @Volatile var capturing = false
    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        // Width, height and framerate are ignored, and success is reported at once on the calling
        // thread; no frames are ever delivered to the observer.
        val o = checkNotNull(observer) { "capturer not initialized" }
        capturing = true
        o.onCapturerStarted(true)
    }
    override fun stopCapture() {
        if (capturing) { capturing = false; observer?.onCapturerStopped() }
    }
    override fun dispose() { stopCapture(); observer = null }
    override fun isScreencast() = screencast
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler) {
        val next = if (device == Camera2Enumerator.FRONT) Camera2Enumerator.BACK else Camera2Enumerator.FRONT
        device = next
        Net.post { switchEventsHandler.onCameraSwitchDone(next == Camera2Enumerator.FRONT) }
    }
}

class Camera2Enumerator(context: Context) {
    /**
     * Always the same two names, "0" then "1", whatever cameras the device has; the real
     * enumerator asks the camera service.
     */
    fun getDeviceNames(): Array<String> = arrayOf(BACK, FRONT)
    fun isFrontFacing(deviceName: String) = deviceName == FRONT
    fun isBackFacing(deviceName: String) = deviceName == BACK
    /**
     * The events handler is dropped, so no camera events are ever reported to it.
     */
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer {
        require(deviceName in getDeviceNames()) { "no camera $deviceName" }
        return StandInCapturer(deviceName, false)
    }

    internal companion object {
        const val BACK = "0"
        const val FRONT = "1"
    }
}

/**
 * The permission Intent and projection callback are kept but never used: no MediaProjection is
 * obtained, so the callback never fires, unlike the real capturer, which calls it when the
 * projection stops.
 */
class ScreenCapturerAndroid(private val mediaProjectionPermissionResultData: Intent, private val mediaProjectionCallback: MediaProjection.Callback) : VideoCapturer {
    private val capturer = StandInCapturer("screen", true)
    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) =
        capturer.initialize(surfaceTextureHelper, applicationContext, capturerObserver)
    override fun startCapture(width: Int, height: Int, framerate: Int) = capturer.startCapture(width, height, framerate)
    override fun stopCapture() = capturer.stopCapture()
    override fun dispose() = capturer.dispose()
    override fun isScreencast() = true
}
