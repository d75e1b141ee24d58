package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object Chat {

    private val outboxLock = Mutex()

    /** Sent records older than this are forgotten. */
    private const val SENT_TTL_MS = 31L * 24 * 3600 * 1000

    /** Appends the batch id and the failed id, when given, to the sent record of this peer. */
    @Synchronized
    private fun rememberSent(ctx: Context, peer: String, batch: String?, failed: String?) {
        // The @Synchronized read-modify-write keeps concurrent appends to the same record from
        // overwriting each other.
        val k = sentKey(ctx, peer)
        val cur = db(ctx).kv(k)
        // On first use the record starts with empty "b" and "f" arrays, so the appends below
        // always find them.
        val j = if (cur != null) JSONObject(cur)
            else JSONObject().put("b", JSONArray()).put("f", JSONArray())
        batch?.let { j.getJSONArray("b").put(it) }
        failed?.let { j.getJSONArray("f").put(it) }
        db(ctx).putKv(k, j.toString())
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Forgets the sent record of this peer and retracts its batch and failed ids in the
     * background.
     */
    fun retractSent(ctx: Context, peer: String) {
        val k = sentKey(ctx, peer)
        val cur = db(ctx).kv(k) ?: return
        val j = JSONObject(cur)
        // Drop the local record before the retraction runs.
        db(ctx).putKv(k, null)
        // Both arrays are read before the launch, so the background work does not depend on the
        // record just deleted.
        val batches = j.getJSONArray("b")
        val fails = j.getJSONArray("f")
        scope.launch {
            // The batch request is sent even when it holds no ids; if it throws, the failed-id
            // request is skipped.
            try {
                val d = JSONObject().put("k", "delRec").put("ids", JSONArray())
                for (i in 0 until batches.length()) d.getJSONArray("ids").put(batches.getString(i))
                postAppCbor(ctx, d)
                if (fails.length() > 0) {
                    val d2 = JSONObject().put("k", "delRec").put("ids", JSONArray())
                    for (i in 0 until fails.length()) d2.getJSONArray("ids").put(fails.getString(i))
                    postAppCbor(ctx, d2)
                }
            } catch (e: Exception) {
                // Best effort; failures are ignored.
            }
        }
    }

    /** Deletes sent records whose key sorts before the key of the cutoff time. */
    private fun forgetOldSent(ctx: Context) {
        // The 13-digit zero padding makes string order match numeric order for keys padded the
        // same way, e.g. cutoff 5 gives "sent:0000000000005".
        val cutoff = now() - SENT_TTL_MS
        db(ctx).writableDatabase.delete(
            "kv",
            "k LIKE 'sent:%' AND k < ?",
            arrayOf(String.format("sent:%013d", cutoff)),
        )
    }

    private fun control(kind: String, to: Long): JSONObject =
        JSONObject().put("k", kind).put("to", to).put("ts", now())

    /** Stores the payload in the outbox table; it is sent when the outbox is flushed. */
    private fun queue(
        ctx: Context,
        to: Long,
        payload: JSONObject,
        uid: String? = null,
        ownOnly: Boolean = false,
        content: Boolean = true,
        /** Stored in the payload as "_w" when given. */
        wake: String? = null,
    ) {
        if (wake != null) payload.put("_w", wake)
        db(ctx).writableDatabase.insert(
            "outbox",
            null,
            ContentValues().apply {
                put("to_user", to)
                // This mutates the caller's payload, which also keeps "_w" when given.
                put("payload", payload.put("_n", if (content) 1 else 0).toString())
                put("uid", uid)
                put("own_only", if (ownOnly) 1 else 0)
                put("created", now())
            },
        )
    }

    suspend fun flushOutbox(ctx: Context) {
        // Mutex is not reentrant, so flushOutboxLocked must not call flushOutbox.
        outboxLock.withLock { flushOutboxLocked(ctx) }
    }

}
