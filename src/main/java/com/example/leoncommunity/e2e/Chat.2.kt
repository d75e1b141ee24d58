package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.example.leoncommunity.data.Api
import org.json.JSONArray
import org.json.JSONObject

/** Client-side end-to-end chat operations, as a singleton. */
object Chat {

    /** Message kinds that carry content. */
    private val CONTENT = setOf("text", "location", "contact", "photo", "video", "file", "audio", "voice",
        "video_note", "call_voice", "call_video")
    /** Message kinds that must carry a file descriptor. */
    internal val FILE_KINDS = setOf("photo", "video", "file", "audio", "voice", "video_note")
    private val HEX32: Regex
    private val BLOB_ID: Regex
    private val B64: Regex
    private val SNEAKY: Regex

    // ── inbound ──

    /** Longest text body kept. */
    private const val MAX_TEXT = 8000

    /** Accepts an avatar URL only if it is https on our own server's host; anything else is dropped. */
    private fun ourAvatar(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val ours = runCatching { java.net.URI(Api.BASE).host }.getOrNull() ?: return null
        val u = runCatching { java.net.URI(url) }.getOrNull() ?: return null
        // The host must match exactly, so subdomains and plain http are rejected.
        return if (u.scheme != "https" || u.host != ours) null else url
    }

    /** Validate a content message body by its kind (JSON kinds must parse + be in range), else trim. */
    private fun cleanBody(k: String, b: String?): String? = when (k) {
        "location" -> runCatching {
            val o = JSONObject(requireNotNull(b)); val lat = o.getDouble("lat"); val lng = o.getDouble("lng")
            // An out-of-range or NaN coordinate throws, and runCatching turns that into null, so
            // the whole message is dropped.
            require(lat in -90.0..90.0 && lng in -180.0..180.0 && !lat.isNaN() && !lng.isNaN())
            JSONObject().put("lat", lat).put("lng", lng).apply {
                // Accuracy is clamped to 0..100000 and truncated to a whole number, so 12.7 is
                // stored as 12.
                if (o.has("accuracy")) put("accuracy", o.optDouble("accuracy").coerceIn(0.0, 100_000.0).toLong())
                cleanName(o.optStr("label"), 200)?.let { put("label", it) }
            }.toString()
        }.getOrNull()
        "contact" -> runCatching {
            val o = JSONObject(requireNotNull(b)); val out = JSONObject()
            val uid = o.optLong("user_id", 0)
            // Profile fields are only copied for a positive user_id. A missing id reads as 0 and
            // skips them.
            if (uid > 0) {
                out.put("user_id", uid)
                o.optStr("username")?.takeIf { it.matches(Regex("^[A-Za-z0-9_.-]{1,40}$")) }?.let { out.put("username", it) }
                // A rejected avatar is written as JSON null, so the key is always present on a
                // linked card.
                out.put("avatar", ourAvatar(o.optStr("avatar")) ?: JSONObject.NULL)
                o.optStr("initials")?.let { out.put("initials", safeTake(it.replace(SNEAKY, ""), 3)) }
                o.optStr("color")?.takeIf { it.matches(Regex("^#[0-9a-fA-F]{6}$")) }?.let { out.put("color", it) }
            }
            val name = cleanName(o.optStr("name"), 120)
            // Only digits and "+-() " are kept, cut to 40 characters. A phone with none of these
            // becomes null.
            val phone = o.optStr("phone")?.filter { it.isDigit() || it in "+-() " }?.take(40)?.ifEmpty { null }
            require(name != null || phone != null)
            // When the name is missing, the phone number is shown as the name.
            out.put("name", name ?: phone).put("phone", phone ?: JSONObject.NULL).toString()
        }.getOrNull()
        else -> b?.let { safeTake(it, MAX_TEXT) }
    }

    /** Builds the msgs row for a message payload, or null if the payload is unusable. */
    private fun contentValues(ctx: Context, db: SQLiteDatabase, p: JSONObject, peer: Long, sender: Long, at: Long): ContentValues? {
        val kind = p.optString("k")
        val body = cleanBody(kind, p.optStr("b"))
        // Location and contact bodies are dropped when invalid. Other kinds only have their body
        // trimmed.
        if (kind == "location" && body == null) return null
        if (kind == "contact" && body == null) return null   // malformed card → drop
        val room = p.optStr("room")?.takeIf { it.matches(Regex("^[a-z0-9-]{1,40}$")) }
        // A call row without a valid room is not stored.
        if (kind.startsWith("call_") && room == null) return null
        // File kinds must carry a file descriptor.
        if (kind in FILE_KINDS && p.optJSONObject("f") == null) return null
        return ContentValues().apply {
            // id is the local row id, while uid keeps the sender's message id.
            put("id", allocId(db, at)); put("uid", p.optString("id")); put("peer", peer); put("sender", sender)
            put("kind", kind); put("body", body)
            // The given time, not the local clock.
            put("at", at)
            // Quote: only kept if it carries a real message id — the sender-supplied q is otherwise ignored.
            p.optJSONObject("rp")?.let { r ->
                r.optStr("id")?.takeIf { it.matches(HEX32) }?.let { rid ->
                    put("reply_uid", rid); put("reply_quote", r.optStr("q")?.let { safeTake(it, 1000) })
                }
            }
            put("fwd", cleanName(p.optStr("fw"), 120))
            put("grp", p.optStr("g")?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{1,40}$")) })
            if (kind.startsWith("call_")) { put("room", room) }
            // Attached media: pick a fresh local filename, but store the blob descriptor only if every
            // one of its fields is well-formed.
            var fd = p.optJSONObject("f"); if (fd != null && kind !in FILE_KINDS) fd = null
            fd?.let { f ->
                val name = cleanName(f.optStr("name"), 255); val mime = f.optStr("mime")?.takeIf { it.matches(Regex("^[a-z]+/[A-Za-z0-9.+-]{1,80}$")) }
                // The local filename is always random. The sender's name only affects the
                // extension, via safeExt.
                put("media", Le2e.randomId() + "." + safeExt(name, mime, kind))
                val blob = f.optString("blob"); val key = f.optString("key"); val np = f.optString("np"); val sha = f.optString("sha")
                // Base64 lengths: 44 characters encode 32 bytes and 12 encode 9. If any field
                // fails, the row is kept without a blob.
                if (blob.matches(BLOB_ID) && key.length == 44 && key.matches(B64) &&
                    np.length == 12 && np.matches(B64) && sha.length == 44 && sha.matches(B64)) {
                    put("blob", JSONObject().put("id", blob).put("key", key).put("np", np).put("sha", sha).toString())
                }
                // The size is clamped to 0..2^32 bytes (4 GiB).
                put("file_name", name); put("file_size", f.optLong("size").coerceIn(0, 4_294_967_296L)); put("mime", mime)
                f.optInt("w").let { w -> val h = f.optInt("h")
                    // Width and height are stored together or not at all.
                    if (w in 1..20000 && h in 1..20000) { put("width", w); put("height", h) } }
                // The duration is capped at one day (86,400,000 ms).
                if (f.has("dur")) put("duration_ms", f.optLong("dur").coerceIn(0, 86_400_000))
                // "5, 120,x" becomes "5,100": non-numbers are dropped, values are clamped to
                // 0..100, and at most 200 are kept.
                f.optStr("wave")?.split(',')?.mapNotNull { it.trim().toIntOrNull()?.coerceIn(0, 100) }?.take(200)
                    ?.takeIf { it.isNotEmpty() }?.let { put("waveform", it.joinToString(",")) }
            }
            // A shared link card is stored on its own.
            p.optJSONObject("lp")?.let { lp -> storePreview(ctx, db, lp) }
            // This uses the local clock, unlike "at", which is taken from the payload.
            put("changed", now())
        }
    }

    /** Stores relayed message history: content messages with their reactions, then per-chat pin/mute flags. */
    private fun applyHistory(ctx: Context, db: SQLiteDatabase, p: JSONObject) {
        val items = p.optJSONArray("items") ?: JSONArray()
        for (i in 0 until items.length()) {
            val it = items.optJSONObject(i) ?: continue
            val id = it.optString("id"); if (!id.matches(Regex("^[0-9a-f]{32}$"))) continue
            val k = it.optString("k"); if (k !in CONTENT) continue // a history item is a real message, never control
            // An item without "at" is stamped with the current time.
            val v = contentValues(ctx, db, it, it.optLong("peer"), it.optLong("sender"), it.optLong("at", now())) ?: continue
            v.put("ended", if (it.optBoolean("ended")) 1 else 0)
            v.put("edited", if (it.optBoolean("edited")) 1 else 0)
            if (it.optLong("pinned_at") > 0) v.put("pinned_at", it.optLong("pinned_at"))
            v.put("delivered", if (it.optBoolean("delivered")) 1 else 0)
            v.put("read", if (it.optBoolean("read")) 1 else 0)
            v.put("fx_done", 1)
            // IGNORE: never overwrite a message we already have locally.
            if (db.insertWithOnConflict("msgs", null, v, SQLiteDatabase.CONFLICT_IGNORE) <= 0L) continue
            it.optJSONArray("rx")?.let { rx -> for (r in 0 until rx.length()) {
                val e = rx.optJSONArray(r) ?: continue
                db.insertWithOnConflict("reactions", null, ContentValues().apply {
                    // Each reaction entry is [user, emoji], with the emoji cut to 32 characters.
                    put("uid", it.optString("id")); put("user", e.optLong(0)); put("emoji", safeTake(e.optString(1), 32)); put("at", now())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            } }
        }
        (p.optJSONArray("chats") ?: JSONArray()).let { cs -> for (i in 0 until cs.length()) {
            val o = cs.optJSONObject(i) ?: continue
            // On a conflict, REPLACE deletes and reinserts the row, so any columns not set here
            // fall back to their defaults.
            db.insertWithOnConflict("chats", null, ContentValues().apply {
                put("peer", o.optLong("peer")); put("pinned", if (o.optBoolean("pinned")) 1 else 0); put("muted", if (o.optBoolean("muted")) 1 else 0)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        } }
    }
}
