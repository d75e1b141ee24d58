/*
 * Keeps a foreground media notification and a MediaSession in step with the playback state held in
 * VoicePlayer. Callers call update() after each change. If nothing is loaded, it stops a running
 * service. If the service is running, it reposts the notification. Otherwise it starts the
 * service, whose onStartCommand posts the notification through startForeground and then sets
 * running. The notification's buttons and swipe-away send toggle or close intents back to
 * onStartCommand, while MediaSession callbacks drive VoicePlayer directly. The companion's running
 * flag and session are shared by every service instance, and onDestroy resets both.
 */
package com.example.leoncommunity.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.example.leoncommunity.MainActivity
import com.example.leoncommunity.R
import kotlin.ranges.coerceAtLeast

/**
 * Foreground service that shows the voice or video message being played as a
 * media notification, with pause/play and close actions.
 */
class VoicePlaybackService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        // Releasing and clearing the shared session makes the next build() create a fresh one
        // through mediaSession().
        session?.apply { isActive = false; release() }
        session = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // After the toggle, control falls through to rebuild the notification, so its icon,
            // label and playback state show the new state.
            ACTION_TOGGLE -> VoicePlayer.toggle()
            // Close stops the player and returns at once, without posting the notification again.
            ACTION_CLOSE -> { VoicePlayer.stop(); return START_NOT_STICKY }
        }
        val n = build(this)
        // The media-playback foreground type is passed only on API 29+; older versions take the
        // two-argument overload. A start from update() must reach startForeground even when playback
        // stopped before it ran, or the system ends the app; the service then stops at once.
        if (Build.VERSION.SDK_INT >= 29) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(ID, n)
        // A null key means nothing is loaded, so the service leaves right after its required
        // startForeground call.
        if (VoicePlayer.key == null) { stopSelf(); return START_NOT_STICKY }
        // Once running is true, update() stops restarting the service and only reposts the
        // notification under the same ID.
        running = true
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "voice_playback"
        private const val ID = 4400
        private const val ACTION_TOGGLE = "toggle"
        private const val ACTION_CLOSE = "close"
        @Volatile private var running = false

        /** Shared across notification rebuilds. */
        private var session: MediaSession? = null

        /** Shows, refreshes or stops the notification to match the player's current state. */
        fun update(ctx: Context) {
            val app = ctx.applicationContext
            try {
                if (VoicePlayer.key == null) {
                    // Nothing playing any more: stop the service and its notification.
                    if (running) app.stopService(Intent(app, VoicePlaybackService::class.java))
                    return
                }
                if (running) {
                    // Notifying with the foreground ID replaces the service's notification in
                    // place.
                    app.getSystemService(NotificationManager::class.java)!!.notify(ID, build(app))
                } else {
                    app.startForegroundService(Intent(app, VoicePlaybackService::class.java))
                }
            } catch (e: Exception) {
                // A missing notification must never break playback.
                Log.w("LeonVoice", "notification: $e")
            }
        }

        /**
         * Close (4403) and swipe-away (4404) share ACTION_CLOSE, so their distinct request codes
         * keep them as separate PendingIntents.
         */
        private fun pending(ctx: Context, action: String, code: Int): PendingIntent =
            PendingIntent.getService(ctx, code,
                Intent(ctx, VoicePlaybackService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        /**
         * FLAG_UPDATE_CURRENT swaps in the current chat and message extras each time the
         * notification is rebuilt.
         */
        private fun openChat(ctx: Context): PendingIntent = PendingIntent.getActivity(ctx, 4401,
            Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .apply { VoicePlayer.chatId?.let { putExtra("open_contact_id", it) }
                         VoicePlayer.key?.let { putExtra("open_message_id", it) } },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        private fun mediaSession(ctx: Context): MediaSession {
            // One session serves every rebuild; only onDestroy clears it.
            session?.let { return it }
            val s = MediaSession(ctx, "LeonVoice").apply {
                setCallback(object : MediaSession.Callback() {
                    // Play and pause check the state first because toggle() flips it, so a
                    // repeated play command never pauses.
                    override fun onPlay() { if (!VoicePlayer.playing) VoicePlayer.toggle() }
                    override fun onPause() { if (VoicePlayer.playing) VoicePlayer.toggle() }
                    override fun onStop() { VoicePlayer.stop() }
                    override fun onSeekTo(pos: Long) {
                        // The position in milliseconds is turned into a fraction of the duration,
                        // so 3000 of 12000 gives 0.25. A zero duration is treated as 1 so the
                        // result stays finite.
                        VoicePlayer.seekTo(pos.toFloat() / VoicePlayer.durationMs.coerceAtLeast(1L))
                        // Rebuilding after a seek pushes the new position into the session's
                        // playback state.
                        update(ctx)
                    }
                })
                isActive = true
            }
            session = s
            return s
        }

        private fun build(ctx: Context): Notification {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            // The channel is created on the first build only; later builds find it already there.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                // Low importance: the notification makes no sound.
                nm.createNotificationChannel(NotificationChannel(CHANNEL,
                    "Voice message playing", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Shows the voice message that's playing, with pause and close"
                    setShowBadge(false)
                })
            }
            // The chat name is dropped when it is null or equal to the title, leaving just "Voice
            // message" or "Video message". Otherwise it follows a middle dot.
            val who = VoicePlayer.chatName?.takeIf { it != VoicePlayer.title }
            val sub = (if (VoicePlayer.isVideo) "Video message" else "Voice message") +
                      (who?.let { " · $it" } ?: "")
            val open = openChat(ctx)
            val sess = mediaSession(ctx).apply {
                setSessionActivity(open)
                setMetadata(MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, VoicePlayer.title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, sub)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, VoicePlayer.durationMs)
                    .build())
                // Speed is 0 while paused so the system seek bar stays put; while playing, it
                // advances from positionMs at the player's speed.
                setPlaybackState(PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE
                        or PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP
                        or PlaybackState.ACTION_SEEK_TO)
                    .setState(if (VoicePlayer.playing) PlaybackState.STATE_PLAYING
                              else PlaybackState.STATE_PAUSED,
                        VoicePlayer.positionMs,
                        if (VoicePlayer.playing) VoicePlayer.speed else 0f)
                    .build())
            }
            // Toggle is added first and close second, matching the indices 0 and 1 shown in the
            // compact view.
            val toggle = Notification.Action.Builder(
                Icon.createWithResource(ctx,
                    if (VoicePlayer.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play),
                if (VoicePlayer.playing) "Pause" else "Play", pending(ctx, ACTION_TOGGLE, 4402)).build()
            val close = Notification.Action.Builder(
                Icon.createWithResource(ctx, android.R.drawable.ic_menu_close_clear_cancel),
                "Close", pending(ctx, ACTION_CLOSE, 4403)).build()
            // The notification is ongoing only while playing. When paused it can be swiped away,
            // which fires the close intent and stops the player.
            return Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(VoicePlayer.title)
                .setContentText(sub)
                .setContentIntent(open)
                .setDeleteIntent(pending(ctx, ACTION_CLOSE, 4404))
                .setOngoing(VoicePlayer.playing)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(toggle).addAction(close)
                .setStyle(Notification.MediaStyle()
                    .setMediaSession(sess.sessionToken)
                    .setShowActionsInCompactView(0, 1))
                .build()
        }
    }
}
