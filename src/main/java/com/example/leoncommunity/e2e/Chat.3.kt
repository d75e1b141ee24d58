package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.example.leoncommunity.data.ApiException
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

object Chat {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Apply a decrypted control record of kind [k] belonging to the chat with [peer]. */
    private fun applyControl(
        ctx: Context,
        database: SQLiteDatabase,
        inc: E2e.Incoming,
        p: JSONObject,
        k: String,
        peer: Long,
        own: Boolean,
        me: Long,
        t: Long,
    ) {
        when (k) {
            "del" -> for (uid in uids(p)) {
                // Capture the blob before the message is wiped, so its server id is still known.
                val blob: String? = if (own) null else database.rawQuery(
                    "SELECT blob FROM msgs WHERE uid = ? AND peer = ?",
                    arrayOf(uid, peer.toString()),
                ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
                markDeleted(ctx, database, peer, uid)
                if (blob != null) {
                    val sid = runCatching { JSONObject(blob).optString("id") }.getOrNull()
                    // Runs outside this call. With the SupervisorJob, a failing launch does not
                    // cancel the others.
                    if (!sid.isNullOrEmpty()) scope.launch { onDeleted(ctx, null, sid) }
                }
            }
            "dlv" -> if (!own) {
                // Only my own sent messages in this chat can be marked delivered by the peer.
                inList(
                    database,
                    "UPDATE msgs SET delivered = 1, changed = $t " +
                        "WHERE peer = $peer AND sender = $me AND uid IN",
                    uids(p),
                )
            }
            "pin" -> database.execSQL(
                "UPDATE msgs SET pinned_at = ?, changed = ? WHERE uid = ? AND peer = ? AND deleted = 0",
                arrayOf(if (p.optBoolean("p")) inc.serverAt else null, t, p.optString("t"), peer),
            )
            "sig" -> {
                val uid = p.optString("t")
                val sig = p.optStr("s")
                val st = p.optLong("st")
                // Dropped silently unless the uid is 32 lowercase hex characters, the signature is
                // 80 to 100 characters long and the timestamp is positive.
                if (Regex("^[0-9a-f]{32}$").matches(uid) && sig != null && sig.length in 80..100 &&
                    st > 0
                ) {
                    database.insertWithOnConflict(
                        "sigs",
                        null,
                        ContentValues().apply {
                            put("uid", uid)
                            put("user", inc.fromUser)
                            put("ts", st)
                            put("sig", sig)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                    // Bumped only when a signature row was actually written.
                    sigVersion.intValue++
                }
            }
            "hide" -> if (own) {
                inList(
                    database,
                    "UPDATE msgs SET hidden = 1, changed = $t WHERE peer = $peer AND uid IN",
                    uids(p),
                )
            }
            "pref" -> if (own) {
                // Creates the chat row first, because the update below changes nothing for a
                // missing row. IGNORE keeps existing settings.
                database.insertWithOnConflict(
                    "chats",
                    null,
                    ContentValues().apply { put("peer", peer) },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
                val values = ContentValues()
                if (p.has("pinned")) values.put("pinned", if (p.optBoolean("pinned")) 1 else 0)
                if (p.has("muted")) values.put("muted", if (p.optBoolean("muted")) 1 else 0)
                if (p.optBoolean("clear")) {
                    // Everything up to the newest stored id counts as cleared; a chat with no
                    // messages gets 0.
                    values.put("cleared", maxId(database, peer))
                    // Put after the "pinned" key is read, so clearing always unpins, even when the
                    // same record asks to pin.
                    values.put("pinned", 0)
                }
                // An empty ContentValues is not passed to update.
                if (values.size() > 0) database.update("chats", values, "peer = ?", arrayOf(peer.toString()))
            }
            "read" -> if (!own) {
                inList(
                    database,
                    "UPDATE msgs SET delivered = 1, read = 1, changed = $t " +
                        "WHERE peer = $peer AND sender = $me AND uid IN",
                    uids(p),
                )
            } else {
                // Read on another of my devices: the peer's messages count as read here too.
                inList(
                    database,
                    "UPDATE msgs SET read = 1, changed = $t " +
                        "WHERE peer = $peer AND sender = $peer AND uid IN",
                    uids(p),
                )
            }
            "react" -> {
                val uid = p.optString("t")
                val e = p.optStr("e")?.let { safeTake(it, 32) }
                if (!own) noteReaction(database, peer, uid, e, me)
                // A missing or empty emoji removes this user's reaction.
                if (e.isNullOrEmpty()) {
                    database.delete("reactions", "uid = ? AND user = ?", arrayOf(uid, inc.fromUser.toString()))
                } else {
                    database.insertWithOnConflict(
                        "reactions",
                        null,
                        ContentValues().apply {
                            put("uid", uid)
                            put("user", inc.fromUser)
                            put("emoji", e)
                            put("at", t)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                }
                // The message is marked changed even when the reaction row did not change.
                touch(database, peer, listOf(uid))
            }
            "callend" -> {
                val room = p.optString("room")
                endCallRows(database, room, peer, p.optStr("r"), p.optLong("d"), t)
            }
            else -> {}
        }
    }

    /** The string at [k], or null when it is missing, JSON null or empty. */
    internal fun JSONObject.optStr(k: String): String? =
        if (isNull(k)) null else optString(k).ifEmpty { null }

    /** Message uids in "t": a single uid, or an array of at most 500 well-formed uids. */
    private fun uids(p: JSONObject): List<String> {
        // A non-array "t" gives at most one uid.
        val array = p.optJSONArray("t") ?: return listOfNotNull(p.optStr("t"))
        // Only the first 500 entries are considered, which keeps the IN list within SQLite's
        // host-parameter limit. Malformed entries are then dropped, so the result may be shorter.
        return (0 until minOf(array.length(), 500))
            .map { array.optString(it) }
            .filter { Regex("^[0-9a-f]{32}$").matches(it) }
    }

    /** Runs [sqlPrefix] followed by an `(?, ?, …)` list bound to [list]; does nothing for an empty list. */
    internal fun inList(database: SQLiteDatabase, sqlPrefix: String, list: List<String>) {
        if (list.isEmpty()) return
        // For example, three uids give "(?,?,?)". Only the uids are bound; callers interpolate
        // numeric values alone into the prefix.
        database.execSQL("$sqlPrefix (${list.joinToString(",") { "?" }})", list.toTypedArray())
    }

    private fun touch(database: SQLiteDatabase, peer: Long, list: List<String>) {
        inList(database, "UPDATE msgs SET changed = ${now()} WHERE peer = $peer AND uid IN", list)
    }

    private fun maxId(database: SQLiteDatabase, peer: Long): Long =
        database.rawQuery("SELECT MAX(id) FROM msgs WHERE peer = ?", arrayOf(peer.toString())).use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L
        }

    internal fun markDeleted(ctx: Context, database: SQLiteDatabase, peer: Long, uid: String) {
        database.rawQuery("SELECT media FROM msgs WHERE uid = ? AND peer = ?", arrayOf(uid, peer.toString())).use {
            if (it.moveToFirst() && !it.isNull(0)) File(mediaDir(ctx), it.getString(0)).delete()
        }
        // The row is kept with deleted = 1, while its content and pin are cleared.
        database.execSQL(
            "UPDATE msgs SET deleted = 1, body = NULL, blob = NULL, pinned_at = NULL, changed = ? WHERE uid = ? AND peer = ?",
            arrayOf(now(), uid, peer),
        )
        database.delete("reactions", "uid = ?", arrayOf(uid))
    }

    /** A short alphanumeric file extension taken from [name], else derived from [mime] and [kind]. */
    internal fun safeExt(name: String?, mime: String?, kind: String): String {
        // For example, "Clip.MP4" gives "mp4" and "a.tar.gz" gives "gz". A name with no dot gives
        // "", which falls through to the mime and kind.
        val ext = name?.substringAfterLast('.', "")
            ?.lowercase(Locale.ROOT)
            ?.filter { it.isLetterOrDigit() }
            ?.take(8)
        // Voice and video notes never take their extension from the name.
        if (!ext.isNullOrEmpty() && kind != "voice" && kind != "video_note") return ext
        return when {
            kind == "video_note" -> "mp4"
            // Checked before the voice default, so a voice note with an ogg or webm mime keeps
            // that container.
            mime != null && mime.contains("webm") -> "webm"
            mime != null && mime.contains("ogg") -> "ogg"
            kind == "voice" -> "m4a"
            kind == "photo" -> when (mime) {
                "image/png" -> "png"
                "image/gif" -> "gif"
                "image/webp" -> "webp"
                else -> "jpg"
            }
            kind == "video" -> "mp4"
            else -> "bin"
        }
    }

    /** Sends a stored message: one at a time per chat, and within the shared upload slots. */
    internal suspend fun deliver(
        ctx: Context,
        id: Long,
        onProgress: (Float) -> Unit,
        onWaiting: (Boolean) -> Unit,
    ) {
        // A row removed before sending ends with a 404.
        val row = row(ctx, id) ?: throw ApiException(404, "Message not found")
        val peer = row["peer"] as Long
        val mutex = sendQueues.getOrPut(peer) { Mutex() }
        // The per-chat lock is taken before the upload permit, so a message waiting behind another
        // in its own chat holds no shared slot.
        mutex.withLock {
            uploadSlots.withPermit {
                deliverNow(ctx, id, onProgress, onWaiting)
            }
        }
    }
}
