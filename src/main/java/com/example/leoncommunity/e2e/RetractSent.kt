/*
 * Converts the JSON id arrays to string lists and passes them to E2e.retract, logging any failure
 * instead of throwing.
 */
package com.example.leoncommunity.e2e

import android.content.Context
import android.util.Log
import org.json.JSONArray

// Retract sent messages and files; best-effort.
internal suspend fun retractSent(ctx: Context, messageIds: JSONArray, fileIds: JSONArray) {
    try {
        val ids = (0 until messageIds.length()).map { messageIds.getString(it) }
        val files = (0 until fileIds.length()).map { fileIds.getString(it) }
        E2e.retract(ctx, ids, files)
    } catch (e: Exception) {
        // An exception while reading either array also lands here, before E2e.retract is called.
        Log.w("LeonE2E", "retract: $e")
    }
}
