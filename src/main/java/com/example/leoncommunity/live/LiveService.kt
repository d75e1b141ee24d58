package com.example.leoncommunity.live

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.leoncommunity.MainActivity
import com.example.leoncommunity.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The always-on connection (Push.setAlwaysOn, and Push.init when FCM can't be reached): a
 * foreground service with a small permanent notification that keeps the realtime connection
 * ([LiveSocket]) and polls the server ([LivePoller.tick]) while the app is closed, so messages and
 * calls still arrive.
 */
class LiveService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Always-on connection", NotificationManager.IMPORTANCE_MIN)
                .apply { description = "Shown while the app stays connected in the background"; setShowBadge(false) })
        }
        val open = PendingIntent.getActivity(this, ID, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle("Leon Community is connected")
            .setContentText("Messages and calls arrive even when push doesn't")
            .setContentIntent(open)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(ID, notif)
        }
        LiveSocket.start(applicationContext)
        // One loop however often the service is started.
        if (loop?.isActive != true) loop = scope.launch {
            while (isActive) {
                // While the app is on screen it polls itself.
                if (!AppState.visible) try { LivePoller.tick(applicationContext, source = "live") } catch (_: Exception) {}
                delay(POLL_MS)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        // While the app is on screen it keeps the connection itself.
        if (!AppState.visible) LiveSocket.stop()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "live"
        private const val ID = 4500
        private const val POLL_MS = 20_000L

        fun start(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, LiveService::class.java))
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LiveService::class.java)) }
    }
}
