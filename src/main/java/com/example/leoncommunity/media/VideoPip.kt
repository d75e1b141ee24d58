package com.example.leoncommunity.media

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.ui.AspectRatioFrameLayout
import java.io.File

/**
 * The floating video player: a video taken over from the full-screen player keeps playing in a
 * small window over the app (and in the system's picture-in-picture when the app goes to the
 * background). One player and one view, which the thumbnail and the full-window frame share.
 * Call it on the main thread.
 */
object VideoPip {
    var active by mutableStateOf(false); private set
    var playing by mutableStateOf(false); private set
    var positionMs by mutableLongStateOf(0L); private set
    var durationMs by mutableLongStateOf(0L); private set
    var videoW by mutableIntStateOf(0); private set
    var videoH by mutableIntStateOf(0); private set
    /** How the frame fits the window: an AspectRatioFrameLayout resize mode. */
    val ratio: Int get() = ratioState.intValue
    private val ratioState = mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT)

    private const val TICK_MS = 200L
    private var player: MediaPlayer? = null
    private var frame: AspectRatioFrameLayout? = null
    private var surface: Surface? = null
    private var onReturn: ((Int, Boolean) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            positionMs = runCatching { p.currentPosition.toLong() }.getOrDefault(positionMs)
            if (playing) main.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Takes over [file] at [resumeMs], playing when [play]. [onReturn] gets the place and whether it
     * was playing when the video goes back to the app's own player.
     */
    fun start(ctx: Context, file: File, resumeMs: Int, play: Boolean, onReturn: (Int, Boolean) -> Unit) {
        close()
        val p = MediaPlayer()
        try {
            p.setDataSource(file.absolutePath)
            p.prepare()
        } catch (e: Exception) {
            p.release(); throw e
        }
        p.setOnVideoSizeChangedListener { _, w, h -> videoW = w; videoH = h; frame?.setAspectRatio(w.toFloat() / maxOf(h, 1)) }
        p.setOnCompletionListener { playing = false; positionMs = durationMs; main.removeCallbacks(tick) }
        surface?.let { p.setSurface(it) }
        player = p
        this.onReturn = onReturn
        durationMs = p.duration.toLong().coerceAtLeast(0L)
        videoW = p.videoWidth; videoH = p.videoHeight
        p.seekTo(resumeMs)
        positionMs = resumeMs.toLong()
        active = true
        if (play) resume()
    }

    /** The one video view, moved to whichever frame asks last. */
    fun attachView(ctx: Context): View {
        val f = frame?.takeIf { it.context === ctx } ?: AspectRatioFrameLayout(ctx).also { f ->
            f.resizeMode = ratio
            f.addView(TextureView(ctx).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    private var mine: Surface? = null
                    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                        surface = Surface(st).also { s -> mine = s; player?.setSurface(s) }
                    }
                    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                        val s = mine
                        mine = null
                        if (s != null && s === surface) {
                            runCatching { player?.setSurface(null) }
                            surface = null
                        }
                        s?.release()
                        return true
                    }
                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                }
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            frame = f
        }
        if (videoW > 0) f.setAspectRatio(videoW.toFloat() / maxOf(videoH, 1))
        (f.parent as? ViewGroup)?.removeView(f)
        return f
    }

    fun togglePlay() {
        if (playing) pause() else resume()
    }

    fun toggle() = togglePlay()

    fun seekTo(ms: Long) {
        val p = player ?: return
        p.seekTo(ms.coerceIn(0L, durationMs).toInt())
        positionMs = ms.coerceIn(0L, durationMs)
    }

    fun setRatio(mode: Int) {
        ratioState.intValue = mode
        frame?.resizeMode = mode
    }

    /** Sends the app to the background with the video in the system's picture-in-picture window. */
    fun minimizeAndShrink() {
        val a = activity(frame?.context) ?: return
        val params = PictureInPictureParams.Builder().apply {
            if (videoW > 0 && videoH > 0) {
                // The system accepts aspect ratios between 1:2.39 and 2.39:1 only.
                val r = (videoW.toFloat() / videoH).coerceIn(0.42f, 2.39f)
                setAspectRatio(Rational((r * 1000).toInt(), 1000))
            }
        }.build()
        if (!runCatching { a.enterPictureInPictureMode(params) }.getOrDefault(false)) a.moveTaskToBack(true)
    }

    /** Hands the video back to the app's full-screen player at the place it has reached. */
    fun returnToApp() {
        val back = onReturn
        val at = positionMs.toInt()
        val was = playing
        close()
        back?.invoke(at, was)
    }

    fun close() {
        main.removeCallbacks(tick)
        player?.let { runCatching { it.release() } }
        player = null
        onReturn = null
        playing = false
        active = false
        positionMs = 0; durationMs = 0
    }

    private fun pause() {
        val p = player ?: return
        if (p.isPlaying) p.pause()
        positionMs = p.currentPosition.toLong()
        playing = false
        main.removeCallbacks(tick)
    }

    private fun resume() {
        val p = player ?: return
        if (durationMs > 0 && positionMs >= durationMs) { p.seekTo(0); positionMs = 0 }
        p.start()
        playing = true
        main.removeCallbacks(tick)
        main.postDelayed(tick, TICK_MS)
    }

    private tailrec fun activity(c: Context?): Activity? = when (c) {
        is Activity -> c
        is ContextWrapper -> activity(c.baseContext)
        else -> null
    }
}
