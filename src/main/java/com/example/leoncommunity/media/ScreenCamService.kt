package com.example.leoncommunity.media

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.NotificationCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.example.leoncommunity.R
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * HoloCast: records the screen (through [ScreenEncoder]) for the chat [Result.contactId], with the
 * camera floating on top in the chosen frame (or a small control pill when the camera is off).
 * Dragging the bubble moves it; a tap shows its controls (voice, phone sound, stop). The
 * notification stops it too. The finished clip is published in [result].
 */
class ScreenCamService : Service(), LifecycleOwner {

    /** A finished recording for the chat with [contactId]. */
    data class Result(val contactId: Long, val file: File, val durationMs: Long)

    private val life = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = life
    private var encoder: ScreenEncoder? = null
    private var projection: MediaProjection? = null
    private var overlay: View? = null
    private var contactId = 0L
    private var file: File? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        life.currentState = Lifecycle.State.STARTED
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) { finish(); return START_NOT_STICKY }
        // One recording at a time; a repeated start while recording is ignored.
        if (intent == null || encoder != null) return START_NOT_STICKY
        foreground(intent.getStringExtra(EXTRA_RECIPIENT) ?: "")
        val data = IntentCompat.getParcelableExtra(intent, EXTRA_DATA, Intent::class.java) ?: run { stopSelf(); return START_NOT_STICKY }
        val mpm = getSystemService(MediaProjectionManager::class.java)!!
        val p = mpm.getMediaProjection(intent.getIntExtra(EXTRA_CODE, 0), data) ?: run { stopSelf(); return START_NOT_STICKY }
        // Stopped from the system (the projection chip or the lock screen) ends the clip as well.
        p.registerCallback(object : MediaProjection.Callback() { override fun onStop() { finish() } }, Handler(Looper.getMainLooper()))
        projection = p
        contactId = intent.getLongExtra(EXTRA_CONTACT, 0L)
        val dm = resources.displayMetrics
        val f = File(File(cacheDir, "holocast").apply { mkdirs() }, "HoloCast-${System.currentTimeMillis()}.mp4")
        file = f
        val shape = intent.getStringExtra(EXTRA_SHAPE) ?: "circle"
        encoder = ScreenEncoder(
            p, f, dm.widthPixels / 2 * 2, dm.heightPixels / 2 * 2, dm.densityDpi,
            intent.getBooleanExtra(EXTRA_MIC, true), intent.getBooleanExtra(EXTRA_DEVICE, false),
        ).also { it.start() }
        TouchTrails.active = intent.getBooleanExtra(EXTRA_TOUCHES, true)
        showOverlay(intent.getBooleanExtra(EXTRA_FRONT, true), shape)
        recording.value = true
        return START_NOT_STICKY
    }

    private fun foreground(recipient: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "HoloCast", NotificationManager.IMPORTANCE_LOW))
        }
        val stop = PendingIntent.getService(
            this, 0, Intent(this, ScreenCamService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle("HoloCast is recording")
            .setContentText("For $recipient · Stop to review the clip")
            .setOngoing(true)
            .addAction(0, "Stop", stop)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(ID, notif)
        }
    }

    /** The floating bubble: the camera in [shape] (or a pill without it), its controls under it. */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    private fun showOverlay(front: Boolean, shape: String) {
        val wm = getSystemService(WindowManager::class.java)!!
        val d = resources.displayMetrics.density
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START; x = (16 * d).toInt(); y = (120 * d).toInt() }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        val bubble = FrameLayout(this)
        if (shape == "none") {
            bubble.addView(TextView(this).apply {
                text = "● REC"; setTextColor(Color.WHITE); setPadding((14 * d).toInt(), (8 * d).toInt(), (14 * d).toInt(), (8 * d).toInt())
                background = GradientDrawable().apply { cornerRadius = 50 * d; setColor(0xCC111827.toInt()) }
            })
        } else {
            val (w, h) = if (shape == "portrait") 110 to 150 else 120 to 120
            bubble.layoutParams = LinearLayout.LayoutParams((w * d).toInt(), (h * d).toInt())
            bubble.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    if (shape == "circle") o.setOval(0, 0, v.width, v.height) else o.setRoundRect(0, 0, v.width, v.height, 18 * d)
                }
            }
            bubble.clipToOutline = true
            val preview = PreviewView(this)
            bubble.addView(preview)
            val future = ProcessCameraProvider.getInstance(this)
            future.addListener({
                val useCase = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                future.get().bindToLifecycle(this, selector, useCase)
            }, mainExecutor)
        }
        val controls = LinearLayout(this).apply {
            visibility = View.GONE
            background = GradientDrawable().apply { cornerRadius = 50 * d; setColor(0xCC111827.toInt()) }
        }
        fun control(label: () -> String, onClick: (TextView) -> Unit) = TextView(this).apply {
            text = label(); setTextColor(Color.WHITE); setPadding((12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
            setOnClickListener { onClick(this); text = label() }
            controls.addView(this)
        }
        control({ if (encoder?.mic == true) "Voice on" else "Voice off" }) { encoder?.let { it.mic = !it.mic } }
        if (ScreenEncoder.deviceAudioSupported()) {
            control({ if (encoder?.device == true) "Sound on" else "Sound off" }) { encoder?.let { it.device = !it.device } }
        }
        control({ "Stop" }) { finish() }
        // Drag moves the window; a touch that hardly moves is a tap and shows or hides the controls.
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var moved = false
        bubble.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = params.x; startY = params.y; moved = false }
                MotionEvent.ACTION_MOVE -> {
                    if (moved || Math.abs(e.rawX - downX) + Math.abs(e.rawY - downY) > 8 * d) {
                        moved = true
                        params.x = startX + (e.rawX - downX).toInt(); params.y = startY + (e.rawY - downY).toInt()
                        overlay?.let { wm.updateViewLayout(it, params) }
                    }
                }
                MotionEvent.ACTION_UP -> if (!moved) controls.visibility = if (controls.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            true
        }
        root.addView(bubble)
        root.addView(controls)
        wm.addView(root, params)
        overlay = root
    }

    /** Ends the recording: the bubble goes at once, the file is finished off the main thread and
     *  then published in [result]. */
    private fun finish() {
        val enc = encoder ?: run { stopSelf(); return }
        encoder = null
        TouchTrails.active = false
        overlay?.let { getSystemService(WindowManager::class.java)!!.removeView(it) }
        overlay = null
        life.currentState = Lifecycle.State.CREATED
        val p = projection
        projection = null
        val clip = Result(contactId, file!!, 0)
        Thread {
            val ms = enc.stop()
            Handler(Looper.getMainLooper()).post {
                p?.stop()
                recording.value = false
                result.value = clip.copy(durationMs = ms)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }.start()
    }

    override fun onDestroy() {
        life.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "holocast"
        private const val ID = 4202
        private const val ACTION_STOP = "stop"
        private const val EXTRA_CONTACT = "contact"
        private const val EXTRA_RECIPIENT = "recipient"
        private const val EXTRA_CODE = "code"
        private const val EXTRA_DATA = "data"
        private const val EXTRA_FRONT = "front"
        private const val EXTRA_SHAPE = "shape"
        private const val EXTRA_MIC = "mic"
        private const val EXTRA_DEVICE = "device"
        private const val EXTRA_TOUCHES = "touches"

        /** The camera's frames the rig offers ("none" is the camera switched off). */
        val SHAPES = listOf("circle", "square", "portrait")

        /** True while a HoloCast is recording. */
        val recording = MutableStateFlow(false)

        /** The last finished clip, until the chat it was made for sends or discards it. */
        val result = MutableStateFlow<Result?>(null)

        /** The bubble floats over other apps, which needs the overlay permission. */
        fun canOverlay(ctx: Context) = Settings.canDrawOverlays(ctx)

        /** Starts recording with the capture consent's [resultCode] and [data]. */
        fun start(
            ctx: Context, contactId: Long, recipient: String, resultCode: Int, data: Intent,
            front: Boolean, shape: String, mic: Boolean, device: Boolean, touches: Boolean,
        ) {
            val i = Intent(ctx, ScreenCamService::class.java)
                .putExtra(EXTRA_CONTACT, contactId).putExtra(EXTRA_RECIPIENT, recipient)
                .putExtra(EXTRA_CODE, resultCode).putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_FRONT, front).putExtra(EXTRA_SHAPE, shape)
                .putExtra(EXTRA_MIC, mic).putExtra(EXTRA_DEVICE, device).putExtra(EXTRA_TOUCHES, touches)
            ctx.startForegroundService(i)
        }
    }
}
