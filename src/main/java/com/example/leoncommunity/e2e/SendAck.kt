package com.example.leoncommunity.e2e

import android.content.Context
import android.util.Log
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Acknowledges the drained message ids to the service, under the drain lock. */
private suspend fun sendAck(context: Context, ack: JSONArray) {
    // Holding the drain lock keeps the ack from running alongside a drain.
    E2e.drainLock.withLock {
        // A failed post is only logged, so the ack is not retried here.
        try {
            E2e.post(context, "/ack", JSONObject().put("ids", ack))
        } catch (e: Exception) {
            Log.w("LeonE2E", "ack: $e")
        }
    }
}
