package com.example.leoncommunity.live

import android.util.Log
import com.example.leoncommunity.NotificationHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Receives FCM pushes and turns them into notifications or a live poll. */
class PushService : FirebaseMessagingService() {

    /** New FCM token: hand it to [Push.register]. */
    override fun onNewToken(token: String) {
        Push.register(applicationContext, token)
    }

    /** FCM dropped queued pushes: poll the server right away, bounded to 15 s. */
    override fun onDeletedMessages() {
        Log.i("LeonPush", "FCM dropped queued pushes — checking the server")
        // Blocks the callback until the poll ends or 15 s pass. Exceptions are swallowed so a
        // failed poll never escapes the callback.
        runBlocking {
            withTimeoutOrNull(15_000) {
                try { LivePoller.tick(applicationContext, source = "fcm-deleted") }
                catch (_: Exception) {}
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i("LeonPush", "push received: ${message.data["type"]} (priority ${message.priority})")
        // A missing or non-numeric sender gives null, so that push skips both notices and falls
        // through to the poll.
        val sender = message.data["sender"]?.toLongOrNull()
        // reaction push while the app is not visible: show the sealed reaction notice only
        if (message.data["type"] == "react" && sender != null && !AppState.visible) {
            try {
                NotificationHelper.showReactionSealed(applicationContext, sender)
            } catch (e: Exception) {
                Log.w("LeonPush", "reaction notify failed: $e")
            }
            // Returning here skips the poll tick entirely.
            return
        }
        // message push while the app is not visible: show the sealed message notice only
        val isMessage = message.data["type"] == "msg"
        if (isMessage && sender != null && !AppState.visible) {
            try {
                NotificationHelper.showSealed(applicationContext, sender)
            } catch (e: Exception) {
                Log.w("LeonPush", "sealed notify failed: $e")
            }
            return
        }
        // otherwise run one poller tick, bounded to 15 s
        runBlocking {
            val start = System.currentTimeMillis()
            // Null means the timeout hit. A tick that threw is caught and still yields true, so
            // only real timeouts are logged as such.
            val done = withTimeoutOrNull(15_000) {
                try { LivePoller.tick(applicationContext, source = "fcm") }
                catch (e: Exception) { Log.w("LeonPush", "tick failed: $e") }
                true
            }
            if (done == null) Log.w("LeonPush", "tick timed out after ${System.currentTimeMillis() - start} ms")
        }
    }
}
