package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.example.leoncommunity.data.ApiException
import com.example.leoncommunity.data.Message
import org.json.JSONArray
import org.json.JSONObject

object Chat {

    // ---- read state ----

    /** Mark a conversation read locally, then queue `read` receipts for the peer in chunks
     *  of 400 uids. */
    private fun markRead(ctx: Context, peer: Long) {
        // The `sender != ?` term means a chat with oneself (peer equal to me) never produces
        // receipts. Only unread, undeleted messages the peer sent are collected.
        val uids = db(ctx).query("SELECT uid FROM msgs WHERE peer = ? AND sender = ? AND sender != ? AND read = 0 AND deleted = 0",
            arrayOf(peer, peer, me(ctx))) { it.str(0) }
        if (uids.isEmpty()) return
        db(ctx).tx { database ->
            for (uid in uids) {
                database.execSQL("UPDATE msgs SET read = 1, changed = ? WHERE peer = ? AND uid = ?", arrayOf(now(), peer, uid))
            }
        }
        // Receipts are split so no control grows unbounded. For example, 950 uids become three
        // controls of 400, 400 and 150.
        for (chunk in uids.chunked(400)) {
            queue(ctx, peer, control("read", peer).put("t", JSONArray(chunk)), push = false)
        }
        kick(ctx)
    }

    // ---- the send path ----

    /** A local id: the send time times 1000, bumped past any existing row with that id. */
    private fun allocId(db: SQLiteDatabase, now: Long): Long {
        var candidate = now * 1000
        // Ids follow send time: with now = 1700 the first try is 1,700,000, then 1,700,001 if that
        // id is taken. Later rows still get ids from their own base.
        while (db.rawQuery("SELECT 1 FROM msgs WHERE id = ?", arrayOf(candidate.toString())).use { it.moveToFirst() }) candidate++
        return candidate
    }

    /** Insert a pending row and return its id and uid. */
    private fun newRow(
        ctx: Context, peer: Long, type: String, body: String?,
        extra: ContentValues.() -> Unit = {}
    ): Pair<Long, String> {
        val uid = Le2e.randomId()
        val now = now()
        val row = ContentValues().apply {
            put("id", allocId(db(ctx).writableDatabase, now)); put("uid", uid); put("peer", peer)
            put("sender", me(ctx)); put("kind", type); put("body", body)
            put("at", now); put("sent", 0); put("read", 0); put("changed", now())
            extra()
        }
        return db(ctx).writableDatabase.insertOrThrow("msgs", null, row) to uid
    }

    /** Payload: the uid (`id`), timestamp (`ts`), recipient (`to`), kind (`k`) and the
     *  optional body (`b`). */
    private fun basePayload(uid: String, peer: Long, type: String, body: String?): JSONObject =
        JSONObject().put("id", uid).put("ts", now()).put("to", peer).put("k", type).apply {
            if (body != null) put("b", body)
        }

    /** An optional reply reference: the original's uid and, if it occurs in the original
     *  text, a quoted fragment of it. */
    private fun replyJson(ctx: Context, peer: Long, replyToId: Long?, quote: String?): Pair<String, String?>? {
        val original = replyToId?.let { row(ctx, it) } ?: return null
        // A reply to a message in another chat, or to a deleted one, is dropped, and the message
        // goes out as a plain send.
        if (original["peer"] != peer || original["deleted"] == 1L) return null
        // The quote survives only for a text original that contains the trimmed fragment verbatim.
        val frag = quote?.trim()?.takeIf { it.isNotEmpty() && original["kind"] == "text" &&
            (original["body"] as String?)?.contains(it) == true }
        return (original["uid"] as String) to frag
    }

    private fun sendText(ctx: Context, peer: Long, type: String, body: String?, replyToId: Long? = null,
                         quote: String? = null): Message {
        val reply = replyJson(ctx, peer, replyToId, quote)
        val (id, uid) = newRow(ctx, peer, type, body) {
            if (reply != null) { put("reply_uid", reply.first); put("reply_quote", reply.second) }
        }
        val payload = basePayload(uid, peer, type, body).apply {
            if (reply != null) put("rp", JSONObject().put("id", reply.first).apply {
                if (reply.second != null) put("q", reply.second)
            })
        }
        queue(ctx, peer, payload, uid = uid)
        kick(ctx)
        // The row was just inserted, so the lookup is expected to succeed.
        return byId(ctx, id)!!
    }

    fun send(ctx: Context, peer: Long, body: String, replyTo: Long?, quote: String?): Message {
        val text = body.trim()
        if (text.isEmpty()) throw ApiException(422, "Nothing to send.")
        // The cap applies after trimming, so leading spaces don't count toward 4000 chars.
        return sendText(ctx, peer, "text", text.take(4000), replyTo, quote)
    }

    /** A location share. `b` holds the coordinates rounded to six decimal places, and the
     *  accuracy if known, as a JSON string. */
    fun sendLocation(ctx: Context, peer: Long, lat: Double, lng: Double, accuracy: Float?, replyTo: Long?): Message =
        sendText(ctx, peer, "location", JSONObject()
            .put("lat", Math.round(lat * 1_000_000) / 1_000_000.0)
            .put("lng", Math.round(lng * 1_000_000) / 1_000_000.0)
            .apply { if (accuracy != null) put("accuracy", Math.round(accuracy)) }
            .toString(), replyTo)

    /** A contact card: either a user of the app (a snapshot of their profile) or a plain
     *  name and phone number. */
    suspend fun sendContact(ctx: Context, peer: Long, leonUserId: Long?, name: String?, phone: String?): Message {
        if (leonUserId != null) {
            refreshPeople(ctx, listOf(leonUserId), false, 60_000L)
            // A user still absent after the refresh is rejected rather than sent as an empty card.
            val p = people(ctx)[leonUserId]
                ?: throw ApiException(422, "That user is not on Leon Community.")
            return sendText(ctx, peer, "contact", JSONObject()
                .put("user_id", leonUserId).put("name", p.optString("name"))
                .put("username", p.optString("username")).put("avatar", p.opt("avatar") ?: JSONObject.NULL)
                .put("initials", p.optString("initials")).put("color", p.optString("color")).toString())
        }
        val shareName = name?.trim().orEmpty()
        val sharePhone = phone?.trim().orEmpty()
        if (shareName.isEmpty() && sharePhone.isEmpty()) throw ApiException(422, "The contact needs a name or a phone number.")
        return sendText(ctx, peer, "contact", JSONObject()
            .put("name", shareName.ifEmpty { sharePhone })
            .put("phone", if (sharePhone.isEmpty()) JSONObject.NULL else sharePhone).toString())
    }

    fun edit(ctx: Context, msgId: Long, body: String): Message {
        val msg = row(ctx, msgId) ?: throw ApiException(404, "Message not found")
        val media = msg["kind"] in listOf("photo", "video", "file", "audio")
        if (msg["sender"] != me(ctx) || msg["deleted"] == 1L ||
            (msg["kind"] != "text" && !media)) {
            throw ApiException(403, "You can't edit this message.")
        }
        // A media caption may be emptied, which stores a null body. Text must stay non-empty. Both
        // are trimmed and capped at 4000 chars.
        val newBody = body.trim().take(4000).ifEmpty { if (media) null else throw ApiException(422, "Nothing to send.") }
        db(ctx).writableDatabase.execSQL("UPDATE msgs SET body = ?, edited = 1, changed = ? WHERE id = ?",
            arrayOf(newBody, now(), msgId))
        val peer = msg["peer"] as Long
        // The control names the message by uid, not local id. `b` is JSON null when a caption is
        // removed.
        queue(ctx, peer, control("edit", peer).put("t", msg["uid"]).put("b", newBody ?: JSONObject.NULL), push = false)
        kick(ctx)
        return byId(ctx, msgId)!!
    }

    /** Delete for me (local) or for everyone (a control to the peer). */
    fun delete(ctx: Context, msgId: Long, everyone: Boolean) {
        // An unknown message id is silently ignored.
        val msg = row(ctx, msgId) ?: return
        val peer = msg["peer"] as Long
        val uid = msg["uid"] as String
        if (everyone) {
            db(ctx).tx { database ->
                database.execSQL("UPDATE msgs SET deleted = 1, body = NULL, changed = ? WHERE peer = ? AND uid = ?",
                    arrayOf(now(), peer, uid))
                database.execSQL("DELETE FROM reactions WHERE uid = ?", arrayOf(uid))
            }
            // Only the sender's own messages are retracted from the send queue.
            if (msg["sender"] == me(ctx)) retractSent(ctx, uid)
            queue(ctx, peer, control("del", peer).put("t", JSONArray().put(uid)), push = false)
        } else {
            // Hidden locally; the `hide` control goes to this user's own devices.
            db(ctx).writableDatabase.execSQL("UPDATE msgs SET hidden = 1, changed = ? WHERE id = ?", arrayOf(now(), msgId))
            // Hiding is addressed to this user's own devices; the peer never learns of it.
            queue(ctx, me(ctx), control("hide", peer).put("t", JSONArray().put(uid)), local = true, push = false)
        }
        kick(ctx)
    }

    /** Pin (or unpin) a message and send the change to the peer as a control. */
    fun pinMessage(ctx: Context, msgId: Long, pin: Boolean): Message {
        val msg = row(ctx, msgId) ?: throw ApiException(404, "Message not found")
        // Deleted messages can't be pinned or unpinned.
        if (msg["deleted"] == 1L) throw ApiException(422, "Deleted")
        db(ctx).writableDatabase.execSQL("UPDATE msgs SET pinned_at = ?, changed = ? WHERE id = ?",
            arrayOf(if (pin) now() else null, now(), msgId))
        val peer = msg["peer"] as Long
        queue(ctx, peer, control("pin", peer).put("t", msg["uid"]).put("p", pin), push = false)
        kick(ctx)
        return byId(ctx, msgId)!!
    }

    /** Toggle your reaction to a message: reacting with the same emoji again, or with a
     *  null or empty one, removes it. */
    fun react(ctx: Context, msgId: Long, emoji: String?): Message {
        val msg = row(ctx, msgId) ?: throw ApiException(404, "Message not found")
        if (msg["deleted"] == 1L) throw ApiException(422, "Deleted")
        val uid = msg["uid"] as String
        val me = me(ctx)
        val current = db(ctx).query("SELECT emoji FROM reactions WHERE uid = ? AND user = ?",
            arrayOf(uid, me)) { it.str(0) }.firstOrNull()
        // Sending the same emoji, null or "" clears the reaction; a different emoji replaces it.
        // With current "👍", react("👍") gives null and react("❤") gives "❤".
        val next = if (emoji.isNullOrEmpty() || current == emoji) null else emoji
        db(ctx).tx { database ->
            database.execSQL("DELETE FROM reactions WHERE uid = ? AND user = ?", arrayOf(uid, me))
            if (next != null) {
                database.execSQL("INSERT INTO reactions (uid, user, emoji) VALUES (?, ?, ?)", arrayOf(uid, me, next))
            }
            database.execSQL("UPDATE msgs SET changed = ? WHERE id = ?", arrayOf(now(), msgId))
        }
        val peer = msg["peer"] as Long
        queue(ctx, peer, control("react", peer).put("t", uid).put("e", next ?: JSONObject.NULL),
            push = next != null, pushType = if (next != null) "react" else null)
        kick(ctx)
        return byId(ctx, msgId)!!
    }

    // ---- per-chat preferences ----

    private fun setPref(ctx: Context, peer: Long, fn: ContentValues.() -> Unit, payload: JSONObject) {
        db(ctx).tx { database ->
            val values = ContentValues().apply(fn)
            // Upsert: when no prefs row for the peer exists yet, one is inserted with the peer
            // added.
            if (database.update("prefs", values, "peer = ?", arrayOf(peer.toString())) == 0) {
                values.put("peer", peer)
                database.insertOrThrow("prefs", null, values)
            }
        }
        // Prefs sync only to this user's own devices.
        queue(ctx, me(ctx), payload, local = true, push = false)   // to this user's own devices
        kick(ctx)
    }

    fun pinChat(ctx: Context, peer: Long, pinned: Boolean) =
        setPref(ctx, peer, { put("pinned", pinned) }, control("pref", peer).put("pinned", pinned))

    fun muteChat(ctx: Context, peer: Long, muted: Boolean) =
        setPref(ctx, peer, { put("muted", muted) }, control("pref", peer).put("muted", muted))

    /** Clear a chat: everything up to the newest local message id at this moment. */
    fun clearChat(ctx: Context, peer: Long) {
        // Since ids are built from send time, clearing through the current MAX(id) hides
        // everything sent up to now. Messages that arrive later get larger ids and stay visible.
        val through = db(ctx).long("SELECT MAX(id) FROM msgs WHERE peer = ?", peer)
        setPref(ctx, peer, { put("cleared_through", through) }, control("pref", peer).put("clear", true))
    }
}
