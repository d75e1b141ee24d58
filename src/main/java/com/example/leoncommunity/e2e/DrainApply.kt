package com.example.leoncommunity.e2e

import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

/**
 * Saves the decrypted sessions, deletes the one-time keys the message used, then applies
 * the message, all on the same database handle.
 */
internal class DrainApply(
    private val fromDevice: Long,
    private val fromUser: Long,
    private val d: Le2e.Decrypted,
    private val applyIncoming: (SQLiteDatabase, E2e.Incoming) -> Unit,
    private val payload: JSONObject,
    private val at: Long,
) : (SQLiteDatabase) -> Unit {
    override fun invoke(w: SQLiteDatabase) {
        E2e.saveSessions(w, fromDevice, fromUser, d.records)
        // Used one-time keys are deleted on the same handle as the session save, so a later lookup
        // by that id returns nothing.
        d.usedOpk?.let { w.delete("otk", "kind = 'opk' AND id = ?", arrayOf(it.toString())) }
        d.usedPq?.let { w.delete("otk", "kind = 'pq' AND id = ?", arrayOf(it.toString())) }
        // The message is applied last, after the session and key changes.
        applyIncoming(w, E2e.Incoming(fromUser, fromDevice, payload, at))
    }
}
