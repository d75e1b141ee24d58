package com.example.leoncommunity.e2e

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

/** Sends the chat history to [device] and reports the outcome in a toast on the main thread. */
internal suspend fun sendHistoryInBackground(app: Context, device: Long) {
    // The toasts are posted to the main looper because this function may run on any thread.
    val handler = Handler(Looper.getMainLooper())
    try {
        val sent = Chat.sendHistory(app, device)
        handler.post {
            Toast.makeText(app, "Chat history sent to the new device ($sent messages)", Toast.LENGTH_LONG).show()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures are logged and shown, not rethrown.
        Log.w("LeonE2E", "history transfer: $e")
        handler.post {
            Toast.makeText(app, "Couldn't send the chat history: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
