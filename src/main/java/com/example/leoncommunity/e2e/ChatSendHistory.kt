/*
 * Gathers every visible, undeleted message newer than its chat's cleared mark, in id order, and
 * turns each into a compact JSON item carrying its flags, reactions, link preview and file
 * metadata. Items build up in a shared array that the local flush function sends to the single
 * target device and then resets, so batch contents and the running count stay in step with the
 * loop. Media uploads draw on one shared budget for the whole transfer. Only the flush after the
 * loop is marked last.
 */
package com.example.leoncommunity.e2e

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the visible chat history to [device] as "hist" messages. A batch is sent as soon as it
 * reaches 150 items or ~180KB. Media files that fit the size limits go along as encrypted blobs.
 * Returns the number of messages sent.
 */
internal suspend fun sendHistory(ctx: Context, device: Long): Int = withContext(Dispatchers.IO) {
    val me = Chat.me(ctx)
    var items = JSONArray()
    var approx = 0
    var sent = 0
    // Total plaintext bytes of media that may be uploaded in this transfer, e.g. after one 20MB
    // upload, 280MB remain.
    var blobBudget = 300L * 1024 * 1024

    suspend fun flush(last: Boolean) {
        val payload = JSONObject().put("k", "hist").put("to", me).put("ts", Chat.now())
            .put("items", items).put("last", last)
        if (last) payload.put("chats", JSONArray(
            Chat.db(ctx).query("SELECT peer, pinned, muted FROM chats", emptyArray<Any?>(), FlushPeerState)))
        E2e.send(ctx, me, payload, only = listOf(device))
        // Counts only the items actually handed to send, so the final, possibly empty, batch adds
        // zero.
        sent += items.length()
        // JSONArray has no clear() — start a fresh one
        items = JSONArray()
        approx = 0
    }

    val rows = Chat.db(ctx).query(
        "SELECT m.* FROM msgs m LEFT JOIN chats c ON c.peer = m.peer " +
        "WHERE m.hidden = 0 AND m.deleted = 0 AND m.id > COALESCE(c.cleared, 0) " +
        "ORDER BY m.id", emptyArray<Any?>()) { with(Chat) { it.snapshot() } }
    for (row in rows) {
        val kind = row["kind"] as String
        val o = JSONObject()
            .put("id", row["uid"]).put("peer", row["peer"]).put("sender", row["sender"])
            .put("k", kind).put("at", row["at"])
        (row["body"] as String?)?.let { o.put("b", it) }
        (row["reply_uid"] as String?)?.let { q -> JSONObject().put("id", q).also { rp ->
            (row["reply_quote"] as String?)?.let { rp.put("q", it) }; o.put("rp", rp) } }
        (row["fwd"] as String?)?.let { o.put("fw", it) }
        (row["grp"] as String?)?.let { o.put("g", it) }
        (row["room"] as String?)?.let { o.put("room", it) }
        // The flags are compared with 1L, so null or any other stored value becomes false.
        o.put("ended", row["ended"] == 1L)
            .put("edited", row["edited"] == 1L)
            .put("delivered", row["delivered"] == 1L)
            .put("read", row["read"] == 1L)
        (row["pinned_at"] as Long?)?.let { o.put("pinned_at", it) }
        // Runs one reactions query per message row.
        val rx = Chat.db(ctx).query("SELECT user, emoji FROM reactions WHERE uid = ?", arrayOf(row["uid"]), ReactionRow)
        if (rx.isNotEmpty()) o.put("rx", JSONArray(rx))
        if (kind == "text") {
            val url = (row["body"] as String?)?.let { Previews.firstUrl(it) }
            if (url != null) {
                // The cached preview is optional; with no row, firstOrNull gives null and no lp is
                // attached.
                val p = Chat.db(ctx).query("SELECT json FROM previews WHERE url = ?", arrayOf<Any?>(url)) { c -> JSONObject(c.getString(0)) }.firstOrNull()
                if (p != null) {
                    val lp = JSONObject().put("url", url)
                    for (k in listOf("site", "title", "desc")) if (p.has(k)) lp.put(k, p.getString(k))
                    with(Chat) { p.optStr("img") }?.let { imgName ->
                        // the preview image goes inline as base64
                        val f = File(Chat.previewDir(ctx), imgName).takeIf { it.exists() }
                        if (f != null) lp.put("img", Le2e.b64(f.readBytes()))
                    }
                    o.put("lp", lp)
                }
            }
        }
        if (kind in Chat.FILE_KINDS) {
            val f = JSONObject().put("size", row["file_size"] ?: 0)
                .put("mime", row["mime"] ?: "application/octet-stream")
            (row["file_name"] as String?)?.let { f.put("name", it) }
            (row["width"] as Long?)?.let { f.put("w", it) }
            (row["height"] as Long?)?.let { f.put("h", it) }
            (row["duration_ms"] as Long?)?.let { f.put("dur", it) }
            (row["waveform"] as String?)?.let { f.put("wave", it) }
            val local = (row["media"] as String?)?.let { File(Chat.mediaDir(ctx), it) }
            // only files without a blob yet, up to 25MB each and within the remaining budget, are uploaded
            if (local != null && local.exists() && row["blob"] == null &&
                local.length() <= 25L * 1024 * 1024 && local.length() <= blobBudget) {
                // The temp name is per message uid, and finally removes it whether the encryption
                // or upload succeeds or throws; a thrown error still leaves the loop and aborts
                // the whole transfer.
                val tmp = File(ctx.cacheDir, "hist-${row["uid"]}.blob")
                try {
                    val fileKey = Le2e.encryptFileTo(local, tmp)
                    val blobId = E2e.uploadBlob(ctx, me, tmp, listOf(device)) { }
                    f.put("blob", blobId).put("key", fileKey.key).put("np", fileKey.np).put("sha", fileKey.sha256)
                    // The budget shrinks only after a successful upload, by the unencrypted file
                    // length.
                    blobBudget -= local.length()
                } finally { tmp.delete() }
            }
            o.put("f", f)
        }
        // approx sums serialized character counts, not bytes.
        items.put(o); approx += o.toString().length
        // The check runs after adding, so a batch can pass 180000 by up to one item before it is
        // flushed.
        if (items.length() >= 150 || approx > 180_000) flush(last = false)
    }
    flush(last = true)  // the last batch also carries the chat settings, even if it has no items
    sent
}
