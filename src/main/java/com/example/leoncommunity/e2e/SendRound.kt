package com.example.leoncommunity.e2e

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypts [plain] for every target with a session that can send, saves the advanced
 * session, and queues one envelope per device; targets that got an envelope go to [sent].
 */
internal class SendRound(
    private val round: List<E2e.Target>,
    private val context: Context,
    private val plain: ByteArray,
    private val envelopes: JSONArray,
    private val sent: ArrayList<E2e.Target>,
) : (SQLiteDatabase) -> Unit {
    override fun invoke(w: SQLiteDatabase) {
        for (t in round) {
            val recs = E2e.sessions(context, t.device)
            // Only the first record is used; a device with no record is skipped.
            val record = recs.optJSONObject(0) ?: continue
            // Targets whose session cannot send are left out of [sent] and get no envelope.
            if (!Le2e.canSend(record)) continue
            val (advanced, env) = Le2e.encrypt(record, plain)
            // The advanced record replaces index 0 before saving, so the next message continues
            // from the new state.
            recs.put(0, advanced)
            E2e.saveSessions(w, t.device, t.user, recs)
            envelopes.put(JSONObject().put("device", t.device).put("body", env.toString()))
            sent += t
        }
    }
}
