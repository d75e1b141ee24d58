package com.example.leoncommunity.e2e

import android.content.Context
import android.database.Cursor
import android.util.Log
import com.example.leoncommunity.data.ApiException
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.Reaction
import com.example.leoncommunity.data.ReplyRef
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Chat {
  fun isMuted(ctx: Context, peer: Long): Boolean =
      db(ctx).long("SELECT COUNT(*) FROM chats WHERE peer = ? AND muted = 1", peer) > 0

  /** id -> profile object. */
  private fun people(ctx: Context): Map<Long, JSONObject> =
      db(ctx).query("SELECT id, json FROM people") { it.getLong(0) to JSONObject(it.getString(1)) }.toMap()

  /** Refreshes profiles for [ids], skipping ones cached within [maxAgeMs] unless [active]; the fetch runs on Dispatchers.IO. */
  internal suspend fun refreshPeople(ctx: Context, ids: Collection<Long>, active: Boolean, maxAgeMs: Long) {
    if (ids.isEmpty()) return
    // A profile counts as fresh when it was cached within the last maxAgeMs.
    val fresh = db(ctx).query("SELECT id FROM people WHERE at > ?", now() - maxAgeMs) { it.getLong(0) }.toSet()
    val stale = ids.filter { !fresh.contains(it) }
    if (stale.isEmpty() && !active) return
    withContext(Dispatchers.IO) {
      coroutineScope {
        // runCatching keeps a failed profile fetch from cancelling its sibling fetches. Failures
        // are dropped, and those ids stay stale.
        stale.map { id -> async { runCatching { Api.api.profile(id) }.onSuccess { r -> Api.cachePeople(ctx, listOf(r.user)) } } }.awaitAll()
      }
    }
  }

  internal fun previewText(kind: String, body: String?, fileName: String?): String = when (kind) {
    "photo" -> "🖼 ${body ?: "Photo"}"
    "video" -> "🎬 ${body ?: "Video"}"
    "voice" -> "🎤 Voice message"
    "video_note" -> "📹 Video message"
    "file" -> "📎 ${fileName ?: "File"}"
    "audio" -> "🎵 ${fileName ?: "Music"}"
    "contact" -> { val n = runCatching { JSONObject(body ?: "").optString("name") }.getOrNull(); "👤 ${n?.takeIf { it.isNotEmpty() } ?: "Contact"}" }
    "location" -> { val l = runCatching { JSONObject(body ?: "").optString("label") }.getOrNull(); "📍 ${l?.takeIf { it.isNotEmpty() } ?: "Location"}" }
    "call_voice" -> "📞 Voice call"
    "call_video" -> "📹 Video call"
    else -> body ?: ""
  }

  internal fun previewOf(c: Cursor): String = previewText(c.str("kind")!!, c.str("body"), c.str("file_name"))

  private fun cleared(ctx: Context, peer: Long): Long =
      db(ctx).long("SELECT cleared FROM chats WHERE peer = ?", peer)

  internal fun toMessage(ctx: Context, c: Cursor, me: Long): Message {
    val kind = c.str("kind")!!
    val from = c.lng("sender")!!
    val del = c.bool("deleted")
    val at = iso(c.lng("at")!!)
    // A deleted message carries no body, media, reactions or reply.
    if (del) return Message(c.lng("id")!!, from, from == me, kind, null, null, null, true, at, deleted = true)
    val uid = c.str("uid")!!
    val call = kind.startsWith("call_")
    // Reactions grouped by emoji, in first-reacted order.
    val reactions = db(ctx).query(
      "SELECT emoji, COUNT(*) AS n, SUM(CASE WHEN user = ? THEN 1 ELSE 0 END) AS mine, MIN(at) AS first FROM reactions WHERE uid = ? GROUP BY emoji ORDER BY first", me, uid) {
      Reaction(it.getString(0), it.getInt(1), it.getInt(2) > 0)
    }
    val replyUid = c.str("reply_uid"); val replyQuote = c.str("reply_quote")
    val reply: ReplyRef? = if (replyUid != null) {
      db(ctx).query("SELECT id, sender, kind, body, file_name, duration_ms, media, deleted FROM msgs WHERE uid = ? AND peer = ?", replyUid, c.lng("peer")) {
        val rFrom = it.getLong(1); val rKind = it.getString(2); val rBody = it.getString(3); val rTxt = it.getString(4); val rDel = it.getInt(7) != 0
        val t = if (rDel) "Deleted message" else previewText(rKind, rBody, rTxt)
        ReplyRef(it.getLong(0), rFrom == me, t, false, rKind, it.getString(6))
      }.firstOrNull() ?: ReplyRef(0, false, replyQuote ?: "Message", replyQuote != null)
    } else null
    // Voice and video_note bodies are dropped. A read message always counts as delivered. Own
    // messages are always fxSeen, and others' messages are always sent.
    return Message(c.lng("id")!!, from, from == me, kind,
      if (kind == "voice" || kind == "video_note") null else c.str("body"), if (call) c.str("room") else null, if (call) c.bool("ended") else null, c.bool("read"), at, c.str("media"),
      c.lng("duration_ms"), c.str("waveform")?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList(),
      reactions, reply, c.str("fwd"), c.bool("edited"), pinned = c.lng("pinned_at") != null, delivered = c.bool("delivered") || c.bool("read"),
      fileName = c.str("file_name"), fileSize = c.lng("file_size"), mime = c.str("mime"),
      width = c.int("width"), height = c.int("height"), group = c.str("grp"),
      fxSeen = from == me || c.bool("fx_done"), sent = from != me || c.bool("sent"))
  }

  /** uids with an in-flight upload; message queries leave them out. */
  private val uploading = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

  private fun messages(ctx: Context, where: String, args: Array<Any?>, order: String = "id ASC", limit: Int = 200): List<Message> {
    val me = me(ctx)
    val pending = uploading.toList()
    // Uids still uploading are inlined as SQL string literals with each single quote doubled, so a
    // quote inside a uid stays inside its literal. The list is a snapshot, so an upload that
    // starts after this line is not filtered out.
    val w = if (pending.isEmpty()) where else "($where) AND uid NOT IN (${pending.joinToString(",") { "'" + it.replace("'", "''") + "'" }})"
    return db(ctx).query("SELECT * FROM msgs WHERE $w ORDER BY $order LIMIT $limit", *args) { toMessage(ctx, it, me) }
  }

  /** Retries [block] on IOException and on ApiException except 4xx other than 408 and 429, backing off from
      1 s up to 8 s; [onWaiting] reports whether a retry is pending. */
  private suspend fun <T> untilThrough(onWaiting: (Boolean) -> Unit, block: suspend () -> T): T {
    var power = 1000L
    while (true) {
      try {
        val r = block(); onWaiting(false); return r
      } catch (e: IOException) {
        Log.w("LeonUpload", "retrying: $e")
      } catch (e: ApiException) {
        Log.w("LeonUpload", "retrying: HTTP ${e.code} ${e.message}")
        // Other 4xx codes are rethrown at once. 408, 429, 5xx and IOException go on to another
        // attempt.
        if (e.code in 400..499 && e.code != 408 && e.code != 429) throw e
      }
      // Waits 1 s, 2 s, 4 s, 8 s, then stays at 8 s for every later attempt, with no limit on
      // attempts.
      onWaiting(true); delay(power); power = minOf(power * 2, 8000)
    }
  }

  internal fun byId(ctx: Context, id: Long): Message? = messages(ctx, "id = ?", arrayOf(id)).firstOrNull()

  /**
   * Falls back to "They" when the profile is missing or its name is empty.
   */
  private fun nameOf(ctx: Context, user: Long) = people(ctx)[user]?.optString("name").orEmpty().ifEmpty { "They" }

  /**
   * Columns are read by position, so this relies on msgs keeping uid, sender, peer and kind at
   * indexes 1 to 4.
   */
  private fun row(ctx: Context, id: Long): Map<String, Any?>? =
      db(ctx).query("SELECT * FROM msgs WHERE id = ?", id) { c ->
        mapOf("uid" to c.getString(1), "sender" to c.getLong(2), "peer" to c.getLong(3), "kind" to c.getString(4))
      }.firstOrNull()
}
