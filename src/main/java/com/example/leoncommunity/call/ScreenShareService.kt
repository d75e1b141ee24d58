/*
 * Keeps a foreground service with an ongoing, low-importance notification running while the screen
 * is shared, and runs a caller's callback once the service is in the foreground. start stores the
 * callback in a companion field and starts the service. onStartCommand creates the notification
 * channel if it is missing, enters the foreground (declaring the media projection type on Android
 * Q and later), then takes the callback and posts it to the main thread. stop ends the service.
 */
package com.example.leoncommunity.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.example.leoncommunity.R

/**
 * Minimal foreground service of type mediaProjection, kept running while the screen
 * is shared; its notification is the user-visible indicator.
 */
class ScreenShareService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Screen sharing", NotificationManager.IMPORTANCE_LOW))
        }
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle("Sharing your screen")
            .setContentText("Leon Community is sharing your screen in a call")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(ID, notif)
        }
        // Hand the pending callback off once, on the main thread.
        val cb = onForeground
        // Clearing the shared field first means a repeated start command posts a null callback, so
        // each stored callback runs once; a second start before onStartCommand replaces the first
        // callback.
        onForeground = null
        Handler(Looper.getMainLooper()).post { cb?.invoke() }
        // The system does not recreate this service if it is killed.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "screen_share"
        private const val ID = 4201
        private var onForeground: (() -> Unit)? = null

        /** Start the foreground service; run `whenReady` once it is in the foreground. */
        fun start(ctx: Context, whenReady: () -> Unit) {
            onForeground = whenReady
            ctx.startForegroundService(Intent(ctx, ScreenShareService::class.java))
        }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, ScreenShareService::class.java)) }
    }
}
