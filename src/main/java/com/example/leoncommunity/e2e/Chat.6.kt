package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.example.leoncommunity.data.ApiException
import com.example.leoncommunity.live.LiveSocket
import java.io.IOException
import org.json.JSONObject

object Chat {
    /**
     * Try to deliver everything waiting in the outbox, oldest first, and
     * stop at the first connection failure so ordering survives the offline
     * gap.
     */
    private suspend fun flushOutboxLocked(ctx: Context) {
        // Rows go in queue order, 200 per pass at most.
        val rows = db(ctx).query(
            "SELECT id, to_user, payload, uid, own_only, created FROM outbox ORDER BY id LIMIT 200",
            emptyArray(),
        ) {
            listOf<Any?>(
                it.getLong(0), it.getLong(1), it.getString(2),
                if (it.isNull(3)) null else it.getString(3),
                it.getInt(4), it.getLong(5)
            )
        }
        val me = me(ctx)
        val unreachable = HashSet<Long>()
        for (row in rows) {
            val id = row[0] as Long
            val to = row[1] as Long
            val body = JSONObject(row[2] as String)
            val uid = row[3] as String?
            val notify = body.optInt("_n", 1) == 1
            body.remove("_n")
            val wrapped = body.optString("_w").ifEmpty { null }
            body.remove("_w")
            // Skipping only after the control keys are stripped keeps one unreachable recipient's
            // later rows queued in order, while other recipients still get their rows sent.
            if (to in unreachable) continue
            try {
                // Own-only rows and messages to oneself skip the reachability check.
                if (row[4] != 1 && to != me && !E2e.canReach(ctx, to)) {
                    unreachable.add(to)
                    continue
                }
                // The body carries `_lp` as the "already tried" guard so the
                // preview fetch runs once, whatever it returned; the result is
                // saved into the stored outbox copy before any send attempt.
                if (body.optString("k") == "text" && !(body.has("lp") || body.optBoolean("_lp"))) {
                    body.put("_lp", true)
                    val url = Previews.firstUrl(body.optString("b"))
                    if (url != null) {
                        val preview = Previews.fetch(url)
                        if (preview != null) {
                            body.put("lp", preview)
                            db(ctx).tx {
                                it.insertWithOnConflict(
                                    "previews",
                                    null,
                                    ContentValues().apply {
                                        put("owner", me(ctx))
                                        put("url", preview.optString("url"))
                                        put("json", preview.toString())
                                    },
                                    SQLiteDatabase.CONFLICT_REPLACE,
                                )
                            }
                        }
                    }
                    // The stored copy gets `_n` and `_w` back because they were stripped from
                    // `body`. It keeps `_lp`, so a retry skips the preview fetch.
                    db(ctx).writableDatabase.update(
                        "outbox",
                        ContentValues().apply {
                            put(
                                "payload",
                                JSONObject(body.toString()).put("_n", if (notify) 1 else 0).apply {
                                    if (wrapped != null) put("_w", wrapped)
                                }.toString(),
                            )
                        },
                        "id = ?",
                        arrayOf(id.toString()),
                    )
                }
                // The guard flag only belongs in the stored copy, never in the sent body.
                body.remove("_lp")
                // Progress is tracked only for rows with a `uid` that are not own-only.
                E2e.send(
                    ctx,
                    to,
                    body,
                    row[4] == 1,
                    notify,
                    wrapped = wrapped,
                    onProgress = if (uid != null && row[4] != 1) { progress ->
                        db(ctx).tx {
                            it.update(
                                "sending",
                                ContentValues().apply { put("progress", progress) },
                                "uid = ?",
                                arrayOf(uid),
                            )
                        }
                    } else null,
                )
                // Outbox and progress rows are removed together, and only after `send` returns, so
                // a throw leaves both for the next pass.
                db(ctx).tx {
                    it.delete("outbox", "id = ?", arrayOf(id.toString()))
                    if (uid != null) it.delete("sending", "uid = ?", arrayOf(uid))
                }
                if (uid != null && row[4] != 1) {
                    LiveSocket.local(to)
                }
                Log.i(
                    "LeonSend",
                    body.optString("k") + " sent " + (now() - row[5] as Long) + " ms after it was queued",
                )
            } catch (e: ApiException) {
                // Client errors other than auth, timeout, conflict and rate limit will never succeed
                if (e.code in 400 until 500 && e.code !in listOf(401, 408, 409, 429)) {
                    Log.w("LeonE2E", "dropping outbox $id: ${e.code} ${e.message}")
                    // A row that can never succeed is dropped so it cannot block the queue
                    // forever.
                    db(ctx).writableDatabase.delete("outbox", "id = ?", arrayOf(id.toString()))
                    continue
                }
                // Auth, timeout, conflict, rate-limit and non-4xx errors end the whole pass, so no
                // later row overtakes this one.
                return
            } catch (e: IOException) {
                return
            }
        }
    }

    fun knownPerson(ctx: Context, id: Long): JSONObject? = db(ctx)
        .query(
            "SELECT json FROM people WHERE id = ?",
            arrayOf<Any>(id),
        ) { JSONObject(it.getString(0)) }
        .firstOrNull()
}
