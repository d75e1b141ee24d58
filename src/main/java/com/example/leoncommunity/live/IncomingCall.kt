package com.example.leoncommunity.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.example.leoncommunity.NotificationHelper
import com.example.leoncommunity.R
import com.example.leoncommunity.call.IncomingCallActivity
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.IceServer
import com.example.leoncommunity.data.Signal
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Incoming calls: a CallStyle tray notification with Answer/Decline actions and a full-screen
 * intent on the ringing channel. While the app UI is visible the notification goes to a silent
 * channel instead and the call screen is launched directly.
 *
 * The contact's photo comes from [NotificationHelper.cachedPhoto] as a bitmap, since `IconCompat`
 * is built from a bitmap here.
 */
object IncomingCall {
    /** The call currently ringing. */
    data class Info(val contact: Contact, val video: Boolean, val code: String)

    /** Held app-wide so the notification's Decline action can decline without opening any
     *  activity; null once the ring is dismissed. */
    var current by mutableStateOf<Info?>(null)
        private set

    /** ICE servers fetched as soon as a ring arrives, keyed by the call code they were fetched
     *  for so they are never matched to a different call. */
    @Volatile
    var prefetchedIce: Pair<String, List<IceServer>>? = null

    /** Show the call: signal ringing, post the notification, and (if the app is open) bring up
     *  the call screen. */
    fun ring(ctx: Context, contact: Contact, video: Boolean, code: String) {
        // Set before the notification is posted, so a Decline tap always finds this call in
        // current.
        current = Info(contact, video, code)
        // Off the calling thread: tell the caller we're ringing, then prefetch ICE servers for
        // this call. The cached value is cleared first and set only if the fetch succeeds.
        thread(name = "call-ringing") {
            try {
                // A failed ringing signal is swallowed so the ICE prefetch still runs.
                Signal.ringing(code)
            } catch (_: Exception) {
            }
            // Cleared before fetching, so a failed fetch leaves null rather than a list from an
            // earlier call.
            prefetchedIce = null
            try {
                // runBlocking stalls only this background thread, never the thread that called
                // ring.
                prefetchedIce = code to runBlocking { Api.iceServers(ctx) }
            } catch (_: Exception) {
            }
        }
        ensureChannel(ctx)
        val openCall = PendingIntent.getActivity(
            ctx, 1, IncomingCallActivity.intent(ctx),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Each PendingIntent needs its own request code (1, 2, 3) because PendingIntent matching
        // ignores extras, so Answer would otherwise merge with the plain open intent.
        val answer = PendingIntent.getActivity(
            ctx, 2, IncomingCallActivity.intent(ctx)
                .putExtra("answer", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val decline = PendingIntent.getBroadcast(
            ctx, 3, Intent(ctx, DeclineReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // If the photo cannot be built, the notification is posted without an icon.
        val photo = try {
            NotificationHelper.cachedPhoto(ctx, contact.avatar, contact.initials, contact.color)
        } catch (_: Exception) {
            null
        }
        val person = Person.Builder().setName(contact.name).setImportant(true).apply {
            if (photo != null) setIcon(IconCompat.createWithBitmap(photo))
        }.build()
        // Read once so the channel choice, the insistent flag and the direct launch all agree.
        val appOpen = AppState.visible
        // While the app is open the call screen rings itself, so the tray notification uses the
        // silent channel.
        val notif = NotificationCompat.Builder(ctx, if (appOpen) CHANNEL_QUIET else CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle(contact.name)
            .setContentText(if (video) "Incoming video call" else "Incoming voice call")
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(person, decline, answer).setIsVideo(video)
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setFullScreenIntent(openCall, true)
            .setContentIntent(openCall)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(60_000)
            .apply { if (photo != null) setLargeIcon(photo) }
            .build()
        // On the ringing channel, keep the sound repeating until the notification is handled.
        if (!appOpen) notif.flags = notif.flags or Notification.FLAG_INSISTENT
        // If posting is refused, current stays set and, with the app open, the call screen still
        // starts.
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, notif)
        } catch (_: SecurityException) {
        }
        // With the app open the full-screen intent isn't launched automatically, so start the
        // call screen ourselves.
        if (appOpen) {
            try {
                ctx.startActivity(
                    IncomingCallActivity.intent(ctx).putExtra("ring", true)
                )
            } catch (_: Exception) {
            }
        }
    }

    /** Tear down the ring. Safe to call repeatedly. */
    fun dismiss(ctx: Context) {
        current = null
        try {
            NotificationManagerCompat.from(ctx).cancel(NOTIF_ID)
        } catch (_: Exception) {
        }
    }

    /** Decline the current call, if any: dismiss the ring, signal the decline and end the call
     *  on the server as "decline". */
    fun decline(ctx: Context) {
        // Captured before dismiss clears current; with nothing ringing, a repeat decline does
        // nothing.
        val info = current ?: return
        dismiss(ctx)
        // Runs on the IO dispatcher; endCall still runs when the decline signal throws.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Signal.declined(info.code)
            } catch (_: Exception) {
            }
            runCatching { Api.endCall(ctx, info.code, "decline") }
        }
    }

    private fun ensureChannel(ctx: Context) {
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Silent channel used while the app is open.
        if (mgr.getNotificationChannel(CHANNEL_QUIET) == null) {
            NotificationChannel(
                CHANNEL_QUIET, "Incoming calls (app open)",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "The call notification while the app's own call screen is showing — it rings there"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }.also { mgr.createNotificationChannel(it) }
        }
        // Channels are created only when absent; Android keeps a channel's sound and importance
        // once created, so edits here don't reach existing installs.
        if (mgr.getNotificationChannel(CHANNEL) != null) return
        // High importance, ringtone sound, vibration pattern, visible on the lock screen.
        NotificationChannel(
            CHANNEL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Rings when someone calls you on Leon Community"
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            enableVibration(true)
            // Wait 0 ms, vibrate 700, pause 500, vibrate 700, pause 500.
            vibrationPattern = longArrayOf(0, 700, 500, 700, 500)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { mgr.createNotificationChannel(it) }
    }

    /**
     * Shared by notify and cancel, so dismiss removes exactly this notification.
     */
    private const val NOTIF_ID = 4300
    private const val CHANNEL = "calls_ring"

    /** Silent channel for the notification while the app is open. */
    private const val CHANNEL_QUIET = "calls_in_app"
}
