package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.example.leoncommunity.data.ApiException
import com.example.leoncommunity.data.LinkPreview
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.MessageHit
import com.example.leoncommunity.data.Presence
import com.example.leoncommunity.data.SharedLink
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Chat {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val sigVersion: MutableIntState = mutableIntStateOf(0)
    private val fileShaCache = HashMap<String, Pair<Long, String>>()

    suspend fun searchMessages(ctx: Context, q: String, with: Long?): List<MessageHit> {
        val needle = q.trim()
        // A blank query returns nothing without touching the database.
        if (needle.isEmpty()) return emptyList()
        val me = me(ctx)
        // Backslashes are escaped first, so the escapes added for % and _ are not doubled;
        // "50%_off" becomes "%50\%\_off%" and matches literally.
        val pattern = "%" + needle.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        val rows = db(ctx).query(
            "SELECT m.*, COALESCE(c.cleared, 0) AS cl FROM msgs m " +
                "LEFT JOIN chats c ON c.peer = m.peer " +
                "WHERE m.hidden = 0 AND m.deleted = 0 AND m.id > COALESCE(c.cleared, 0)" +
                (if (with != null) " AND m.peer = $with" else "") +
                " AND ((m.kind = 'text' AND m.body LIKE ? ESCAPE '\\')" +
                " OR (m.kind IN ('photo','video','file','audio')" +
                " AND (m.body LIKE ? ESCAPE '\\' OR m.file_name LIKE ? ESCAPE '\\')))" +
                " ORDER BY m.id DESC LIMIT 100",
            arrayOf(pattern, pattern, pattern),
        ) { c ->
            (0 until c.columnCount).associate { i ->
                c.getColumnName(i) to when (c.getType(i)) {
                    // Values keep their SQLite storage class, so integer columns arrive as Long
                    // and the casts below hold.
                    Cursor.FIELD_TYPE_NULL -> null
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                    Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                    else -> c.getString(i)
                }
            }
        }
        // Profiles of the hit peers may be up to five minutes old.
        refreshPeople(ctx, rows.map { it["peer"] as Long }.toSet(), false, 300_000)
        val peers = people(ctx)
        return rows.map { m ->
            val peer = m["peer"] as Long
            val p = peers[peer]
            MessageHit(
                m["id"] as Long,
                peer,
                if (peer == me) "Saved Messages" else p?.optString("name") ?: "",
                p?.optStr("avatar"),
                p?.optString("initials", "?") ?: "?",
                p?.optString("color", "#10b981") ?: "#10b981",
                m["sender"] == me,
                if (m["kind"] == "text") m["body"] as String? ?: "" else
                    previewText(m["kind"] as String, m["body"] as String?, m["file_name"] as String?),
                iso(m["at"] as Long),
            )
        }
    }

    suspend fun peer(ctx: Context, userId: Long, active: Boolean): Presence {
        refreshPeople(ctx, listOf(userId), active, 0)
        val p = people(ctx)[userId] ?: throw ApiException(404, "Not found")
        val muted = db(ctx).long("SELECT muted FROM chats WHERE peer = ?", userId) == 1L
        return Presence(
            p.optBoolean("online"),
            p.optStr("last_seen"),
            p.optStr("bio"),
            p.optStr("username"),
            muted,
        )
    }

    fun sharedMessages(ctx: Context, l: Long, type: String): List<Message> {
        // Messages at or below the cleared id stay hidden after the chat is cleared.
        val floor = cleared(ctx, l)
        // Any other type gives an empty list.
        val where = "peer = $l AND hidden = 0 AND deleted = 0 AND id > $floor AND " + when (type) {
            "gifs" -> "(mime = 'image/gif' OR file_name LIKE '%.gif')"
            "media" -> "kind IN ('photo','video')"
            "voice" -> "kind IN ('voice','video_note')"
            "music" -> "kind = 'audio'"
            "files" -> "kind = 'file'"
            else -> return emptyList()
        }
        return messages(ctx, where, arrayOf(), "id DESC", 300)
    }

    fun sharedLinks(ctx: Context, l: Long): List<SharedLink> {
        val me = me(ctx)
        val floor = cleared(ctx, l)
        // Links end at whitespace, angle brackets or quotes, so trailing punctuation stays in the
        // match.
        val links = Regex("\\b(?:https?://|www\\.)[^\\s<>\"']+", RegexOption.IGNORE_CASE)
        return db(ctx).query(
            "SELECT id, body, sender, at FROM msgs WHERE peer = ? AND hidden = 0 AND deleted = 0" +
                " AND id > ? AND kind = 'text'" +
                " AND (body LIKE '%http://%' OR body LIKE '%https://%' OR body LIKE '%www.%')" +
                " ORDER BY id DESC LIMIT 300",
            arrayOf(l, floor),
        ) { c ->
            val id = c.getLong(0)
            val mine = c.getLong(2) == me
            val at = iso(c.getLong(3))
            links.findAll(c.getString(1) ?: "").map { SharedLink(id, it.value, mine, at) }.toList()
        }.flatten()
    }

    // ── Link previews ──
    // The client fetches the page itself; only a sanitized card is stored here.

    // The image goes into the plain preview cache, named by a hash.
    internal fun storePreview(ctx: Context, database: SQLiteDatabase, lp: JSONObject) {
        // The URL is cut to 2000 characters before the check, and the prefix admits both http and
        // https.
        val url = lp.optString("url").take(2000)
        if (!url.startsWith("http")) return
        val o = JSONObject().put("url", url)
        listOf("site" to 200, "title" to 200, "desc" to 500).forEach { (k, n) ->
            lp.optStr(k)?.let { o.put(k, it.take(n)) }
        }
        lp.optStr("img")?.let { try {
            val bytes = Le2e.unb64(it)
            // An image over 200,000 bytes is dropped and the card is stored without it.
            if (bytes.size <= 200_000) {
                // A fixed-length hash of URL and image names the cache file.
                val key = Le2e.identityHash(
                    Le2e.b64(url.toByteArray()),
                    Le2e.b64(bytes),
                ).take(40)
                File(previewDir(ctx), key).writeBytes(bytes)
                o.put("img", key)
            }
        } catch (_: Exception) {} }
        // Storing the same URL again replaces the earlier card.
        database.insertWithOnConflict("previews", null, ContentValues().apply {
            put("url", url); put("json", o.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun linkPreviewStored(ctx: Context, url: String): JSONObject? =
        db(ctx).query("SELECT json FROM previews WHERE url = ?", arrayOf(url)) { JSONObject(it.getString(0)) }
            .firstOrNull()

    fun linkPreview(ctx: Context, url: String): LinkPreview? {
        val o = linkPreviewStored(ctx, url) ?: run {
            // Only pages whose URL the user has sent are fetched.
            val bare = url.removePrefix("https://").removePrefix("http://")
            if (db(ctx).long(
                    "SELECT COUNT(*) FROM msgs WHERE sender = ? AND kind = 'text' AND instr(body, ?) > 0",
                    me(ctx), bare,
                ) == 0L
            ) return null
            Previews.fetch(url)?.let { fetched -> db(ctx).tx { storePreview(ctx, it, fetched) } }
            // Reading back returns the stored, trimmed card rather than the raw fetch; a failed
            // fetch stores nothing and yields null.
            linkPreviewStored(ctx, url) ?: return null
        }
        return LinkPreview(
            o.optString("url", url),
            o.optStr("site"),
            o.optStr("title"),
            o.optStr("desc"),
            o.optStr("img"),
        )
    }

    /**
     * The name check keeps the key from naming any path outside the preview directory.
     */
    fun linkPreviewImage(ctx: Context, key: String): ByteArray? = if (key.matches(Regex("^[0-9a-f]{40}$")))
        File(previewDir(ctx), key).takeIf(File::exists)?.readBytes() else null

    fun sendHistoryInBackground(ctx: Context, device: Long) {
        // The application context keeps the coroutine from holding an Activity.
        val app = ctx.applicationContext
        // Under the SupervisorJob a failed send does not cancel other launches in this scope.
        scope.launch { sendHistory(app, device) }
    }

    suspend fun sendHistory(ctx: Context, device: Long): Int = withContext(Dispatchers.IO) {
        E2e.sendHistory(ctx, device)
    }

    // SHA-256 of a file, cached per path as long as its length stays the same.
    private fun fileSha(f: File): String =
        synchronized(fileShaCache) { fileShaCache[f.path]?.takeIf { it.first == f.length() }?.second }
            ?: run {
                val md = MessageDigest.getInstance("SHA-256")
                FileInputStream(f).use { stream ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = stream.read(buf)
                        if (n < 0) break
                        md.update(buf, 0, n)
                    }
                }
                // Two lowercase hex digits per byte, so the digest is 64 characters.
                md.digest().joinToString("") { "%02x".format(it) }.also { sha ->
                    synchronized(fileShaCache) { fileShaCache[f.path] = f.length() to sha }
                }
            }

    private fun sigData(ctx: Context, r: Map<String, Any?>, signer: Long, ts: Long): ByteArray? {
        val digest = (r["media"] as String?)?.let { name ->
            val file = File(mediaDir(ctx), name)
            // A missing media file or a row that still has a blob gives no signature data at all,
            // since the return leaves sigData.
            if (!file.isFile || r["blob"] != null) return null
            fileSha(file)
        } ?: ""
        // Fields are joined by newlines in a fixed order behind a version tag, and a null body
        // becomes an empty line; changing the order or the tag changes every signed payload.
        return "LE2E-MSGSIG-1\n${r["uid"]}\n${r["sender"]}\n${r["kind"]}\n${r["body"] ?: ""}\n$digest\n$signer\n$ts"
            .toByteArray()
    }

    fun canSign(ctx: Context): Boolean = E2e.canSign(ctx)
}
