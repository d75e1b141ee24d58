package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONObject

/** Local E2E chat store. */
object Chat {

    /** Your sent messages as (uid → kind), read from the "sent" records in kv;
     *  "message" when the kind isn't known locally. */
    fun sentKinds(ctx: Context): Map<String, String> {
        val out = HashMap<String, String>()
        for ((k, v) in db(ctx).query("SELECT k, v FROM kv WHERE k LIKE 'sent:%'", arrayOf()) { it.getString(0) to it.getString(1) }) {
            // The uid is the text after the last colon; e.g. "sent:abc" gives "abc".
            val uid = k!!.substringAfterLast(':')
            val kind = db(ctx).query("SELECT kind FROM msgs WHERE uid = ?", arrayOf<Any?>(uid)) { it.getString(0) }.firstOrNull() ?: "message"
            // A record with unparsable JSON or no "b" array is skipped; each id in "b" maps to
            // that uid's kind.
            val ids = runCatching { JSONObject(v).optJSONArray("b") }.getOrNull() ?: continue
            for (i in 0 until ids.length()) out[ids.getString(i)] = kind
        }
        return out
    }

    /** The cached set of message ids that have at least one signature, tagged
     *  with the [sigVersion] it was built at. */
    @Volatile private var signedIds: Pair<Int, Set<Long>>? = null

    /** Bumped whenever a signature is stored; invalidates [signedIds]. */
    private val sigVersion = mutableIntStateOf(0)

    /** Whether this message carries any signature from any party. Cheap: no
     *  verification here — [signatures] verifies on inspection. */
    fun hasSignatures(ctx: Context, msgId: Long): Boolean {
        // Read before the cache check so a composable calling this recomposes when a signature is
        // stored.
        val version = sigVersion.intValue  // read for Compose invalidation
        // A stale or missing cache reloads the ids of every signed message in one query, not just
        // [msgId].
        val cache = signedIds?.takeIf { it.first == version } ?: run {
            val ids = db(ctx).query(
                "SELECT DISTINCT m.id FROM msgs m JOIN sigs s ON s.uid = m.uid", arrayOf(),
            ) { it.getLong(0) }.toSet()
            val c = version to ids
            signedIds = c
            c
        }
        return msgId in cache.second
    }

    /** Sign a message with your account key, store the signature and send it
     *  to the message's peer. Only the primary phone holds the signing key.
     *  Returns an error message, or null on success. */
    fun sign(ctx: Context, msgId: Long): String? {
        val row = row(ctx, msgId) ?: return "Message not found"
        if (row["deleted"] == 1L) return "It was deleted"
        val me = me(ctx)
        val ts = now()
        val data = sigData(ctx, row, me, ts)
            ?: return "Download the file first — the signature covers its contents."
        val s = E2e.signAsAccount(ctx, data)
            ?: return "Only your primary phone holds your signing key."
        val uid = row["uid"] as String
        val peer = row["peer"] as Long
        db(ctx).writableDatabase.insertWithOnConflict("sigs", null, ContentValues().apply {
            put("uid", uid); put("user", me); put("ts", ts); put("sig", s)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        queue(ctx, peer, control("sig", peer).put("t", uid).put("s", s).put("st", ts), null, false, false)
        kick(ctx)
        // Bumped after the row is stored so the next [hasSignatures] call rebuilds its cache.
        sigVersion.intValue += 1
        return null
    }

    /** A signature on a message, with its status: "ok", "bad", "file" (the
     *  signed data isn't available here) or "nokey" (no account key known for
     *  the signer). */
    class Sig(val user: Long, val name: String, val ts: Long, val status: String, val key: String?)

    fun signatures(ctx: Context, msgId: Long): List<Sig> {
        val row = row(ctx, msgId) ?: return emptyList()
        val rows = db(ctx).query("SELECT user, ts, sig FROM sigs WHERE uid = ? ORDER BY ts",
            arrayOf<Any?>(row["uid"] as String)) { Triple(it.getLong(0), it.getLong(1), it.getString(2)) }
        /**
         * A deleted message shows no signatures even if rows remain in sigs.
         */
        if (rows.isEmpty() || row["deleted"] == 1L) return emptyList()
        val me = me(ctx)
        return rows.map { (user, ts, sig) ->
            val key = E2e.accountPub(ctx, user)
            val data = sigData(ctx, row, user, ts)
            // A missing key wins over missing data, so a signer without a known key reads "nokey"
            // even if the file is absent.
            val status = when {
                key == null -> "nokey"
                data == null -> "file"  // the signed data isn't available here
                Le2e.verifyMessage(key, data, sig!!) -> "ok"
                else -> "bad"
            }
            Sig(user, if (user == me) "You" else nameOf(ctx, user), ts, status, key)
        }
    }

    /** Bumped whenever reactions change, to refresh the UI. */
    val reactionsVersion: MutableIntState = mutableIntStateOf(0)

    /** Remember a reaction on one of MY messages with [peer] as unseen
     *  (a null [emoji] removes it); keeps the latest 50. No-op for anyone
     *  else's messages. */
    private fun noteReaction(db: SQLiteDatabase, peer: Long, msgUid: String, emoji: String?, me: Long) {
        // Only a non-deleted message in this chat whose sender is [me] counts.
        val mine = db.rawQuery("SELECT sender FROM msgs WHERE uid = ? AND peer = ? AND deleted = 0",
            arrayOf(msgUid, peer.toString())).use { it.moveToFirst() && it.getLong(0) == me }
        if (!mine) return
        val key = "rxu:$peer"
        val arr = db.rawQuery("SELECT v FROM kv WHERE k = ?", arrayOf(key)).use {
            if (it.moveToFirst()) org.json.JSONArray(it.getString(0)) else org.json.JSONArray() }
        val next = org.json.JSONArray()
        for (i in 0 until arr.length())
            // Drops any earlier entry for the same message, so each message keeps at most one
            // entry.
            arr.optJSONObject(i)?.takeIf { it.optString("t") != msgUid }?.let { next.put(it) }
        // The new entry goes at the end, so the list runs oldest to newest.
        if (emoji != null) next.put(JSONObject().put("t", msgUid).put("e", emoji).put("at", now()))
        // Trims from the front; e.g. 51 entries drop the oldest one.
        while (next.length() > 50) next.remove(0)
        db.insertWithOnConflict("kv", null, ContentValues().apply {
            put("k", key); put("v", next.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
        reactionsVersion.intValue += 1
    }

    /** An unseen reaction on one of MY messages with [peer], with the reacted
     *  message's id. */
    class UnseenReaction(val msgId: Long, val emoji: String)

    fun unseenReactions(ctx: Context, peer: Long): List<UnseenReaction> {
        val arr = org.json.JSONArray(db(ctx).kv("rxu:$peer") ?: "[]")
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries whose message is gone or deleted are skipped here but stay stored.
            val msgId = db(ctx).query("SELECT id FROM msgs WHERE uid = ? AND peer = ? AND deleted = 0",
                arrayOf<Any?>(o.optString("t"), peer)) { it.getLong(0) }.firstOrNull() ?: return@mapNotNull null
            UnseenReaction(msgId, o.optString("e"))
        }
    }

    /** Acknowledge the reaction on one message (others stay pending). */
    fun markReactionSeen(ctx: Context, peer: Long, msgId: Long) {
        // An unknown [msgId] changes nothing and does not bump [reactionsVersion].
        val uid = db(ctx).query("SELECT uid FROM msgs WHERE id = ?", arrayOf(msgId)) { it.getString(0) }.firstOrNull()
            ?: return
        val key = "rxu:$peer"
        val arr = org.json.JSONArray(db(ctx).kv(key) ?: "[]")
        val next = org.json.JSONArray()
        for (i in 0 until arr.length())
            arr.optJSONObject(i)?.takeIf { it.optString("t") != uid }?.let { next.put(it) }
        // Null is passed instead of an empty array when nothing remains.
        db(ctx).putKv(key, if (next.length() == 0) null else next.toString())
        reactionsVersion.intValue += 1
    }

    /** A call was placed from this device: record an own call row with the
     *  room code and tell the peer. */
    fun callPlaced(ctx: Context, peer: Long, code: String, video: Boolean) {
        val kind = if (video) "call_video" else "call_voice"
        val uid = newRow(ctx, peer, kind, null) { it.put("room", code) }.second
        queue(ctx, peer, basePayload(uid, peer, kind, null).put("room", code), uid, room = "call")
        kick(ctx)
    }

    /** A call in room [code] ended: stamp its call rows and send a "callend"
     *  control to every peer that still had an open call row there. */
    fun callEnded(ctx: Context, code: String, reason: String? = null, durSec: Long = 0) {
        // Collected before endCallRows runs, because that sets ended = 1 and these rows would then
        // no longer match.
        val peers = db(ctx).query("SELECT DISTINCT peer FROM msgs WHERE room = ? AND kind LIKE 'call_%' AND ended = 0",
            arrayOf<Any?>(code)) { it.getLong(0) }
        endCallRows(db(ctx).writableDatabase, code, null, reason, durSec, now())
        for (peer in peers) {
            val payload = control("callend", peer).put("room", code)
            // "r" and "d" are sent only with a reason; without one the peer gets just the room.
            if (reason != null) payload.put("r", reason).put("d", durSec)
            queue(ctx, peer, payload, null, false, false)
        }
        kick(ctx)
    }

    /** Outcomes a call row may record. */
    private val CALL_REASONS = setOf("ok", "fail", "noanswer", "cancel", "decline")

    /** Mark the room's open call rows (or, if none is open, the latest one)
     *  as ended. The outcome body "reason|seconds" replaces the stored one only
     *  when it ranks higher (see [callRank]). */
    private fun endCallRows(database: SQLiteDatabase, room: String, peer: Long?, reason: String?, durSec: Long, t: Long) {
        // Only a known outcome becomes a body, with the seconds clamped to 0..86400; e.g. "ok"
        // with 90000 gives "ok|86400". Any other reason gives null, which ranks 0 and so never
        // replaces a stored outcome.
        val body = reason?.takeIf { it in CALL_REASONS }?.let { it + "|" + durSec.coerceIn(0L, 86400L) }
        val rows = database.rawQuery("SELECT id, body, ended FROM msgs WHERE " +
            "room = ? AND kind LIKE 'call_%'" + (if (peer != null) " AND peer = $peer" else "") +
            " ORDER BY id DESC", arrayOf(room)).use { c ->
            buildList {
                while (c.moveToNext())
                    add(Triple(c.getLong(0), if (c.isNull(1)) null else c.getString(1), c.getInt(2) == 1))
            }
        }
        val open = rows.filter { !it.third }
        // With no open row, only the newest row (highest id) is stamped again, so a late or
        // repeated end still updates one row.
        for ((id, old) in (if (open.isEmpty()) rows.take(1) else open).map { it.first to it.second }) {
            database.execSQL("UPDATE msgs SET ended = 1, body = ?, changed = ? WHERE id = ?",
                arrayOf<Any?>(if (callRank(body) > callRank(old)) body else old, t, id))
        }
    }

    /** Strength of a call outcome: ok > decline > fail/noanswer > cancel > none. */
    private fun callRank(o: String?): Int = when (o?.substringBefore('|')) {
        "cancel" -> 1
        "ok" -> 4
        "fail", "noanswer" -> 2
        "decline" -> 3
        else -> 0
    }

    enum class MediaState { READY, PENDING, FAILED }
}
