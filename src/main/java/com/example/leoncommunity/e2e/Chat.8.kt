package com.example.leoncommunity.e2e

import android.content.Context
import android.database.Cursor
import android.util.Log
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.Presence
import com.example.leoncommunity.data.ThreadPage
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray

object Chat {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lastPoll = ConcurrentHashMap<Long, Long>()

    suspend fun contacts(ctx: Context, active: Boolean, network: Boolean = true): List<Contact> {
        val t0 = now()
        // Sync failures are logged and swallowed, so the list still comes from the local database.
        if (network) try { Chat.sync(ctx) } catch (e: Exception) { Log.w("LeonE2E", "sync: $e") }
        Log.d("LeonE2E", "contacts: sync took ${now() - t0} ms")
        val myId = me(ctx)
        val db = db(ctx)
        val prefs = db.query(
            "SELECT peer, pinned, muted, cleared FROM chats", emptyArray<Any>(),
        ) { it.long("peer") to Triple(it.int("pinned") == 1, it.int("muted") == 1, it.long("cleared")) }
            .toMap()
        // Only peers with a message after the cleared marker belong in the list.
        val rawPeers = db.query("SELECT DISTINCT peer FROM msgs WHERE hidden = 0",
            emptyArray<Any>()) { it.long("peer") }
        // One COUNT query per peer; with no chats row the cleared marker is 0, so any visible
        // message keeps the peer.
        val peers = rawPeers.filter { p ->
            val cl = prefs[p]?.third ?: 0L
            db.long("SELECT COUNT(*) FROM msgs WHERE peer = ? AND hidden = 0 AND id > ?",
                p, cl) > 0
        }
        val t1 = now()
        // Wait for the people refresh only when someone is not known yet;
        // otherwise refresh in the background.
        if (network) {
            val known = db.query("SELECT id FROM people", emptyArray<Any>()) { it.long("id") }.toSet()
            if ((peers + myId).any { it !in known }) {
                // Blocking here keeps unknown peers in the list; the mapping below drops any peer
                // without a people entry.
                refreshPeople(ctx, peers + myId, active, 15_000)
            } else {
                scope.launch { runCatching { refreshPeople(ctx, peers + myId, active, 60 * 60_000) } }
            }
        }
        Log.d("LeonE2E", "contacts: people took ${now() - t1} ms")
        val people = people(ctx)
        val inbox = peers.mapNotNull { peerId ->
            val peer = people[peerId] ?: return@mapNotNull null
            val cl = prefs[peerId]?.third ?: 0L
            val where = "peer = $peerId AND hidden = 0 AND id > $cl"
            // A non-deleted last message is preferred; a deleted one is shown only when every
            // message after the cleared marker is deleted.
            val last = db.query("SELECT * FROM msgs WHERE $where AND deleted = 0 ORDER BY id DESC LIMIT 1",
                emptyArray<Any>()) { it.snapshot() }.firstOrNull()
                ?: db.query("SELECT * FROM msgs WHERE $where ORDER BY id DESC LIMIT 1",
                    emptyArray<Any>()) { it.snapshot() }.firstOrNull() ?: return@mapNotNull null
            // Unread messages sent by the peer (none in the chat with myself).
            val unread = db.query(
                "SELECT kind, body, file_name, at FROM msgs WHERE $where AND deleted = 0 " +
                    "AND sender = ? AND sender != ? AND read = 0 ORDER BY id",
                arrayOf<Any>(peerId, myId)
            ) { mapOf("kind" to it.str("kind"), "body" to it.strOrNull("body"),
                "file_name" to it.strOrNull("file_name"), "at" to it.long("at")) }
            val kind = last["kind"] as String
            // Calls show their body unformatted and carry ended and room flags; other kinds leave
            // those null.
            val call = kind.startsWith("call_")
            Contact(
                id = peerId,
                name = peer.optString("name"),
                username = peer.optString("username"),
                avatar = peer.optStr("avatar"),
                initials = peer.optString("initials", "?"),
                color = peer.optString("color", "#10b981"),
                lastText = when {
                    last["deleted"] == 1L -> "Message deleted"
                    call -> last["body"] as String?
                    else -> previewText(kind, last["body"] as String?,
                        last["file_name"] as String?)
                },
                lastAt = iso(last["at"] as Long),
                lastMine = last["sender"] == myId,
                lastKind = kind,
                lastEnded = if (call) last["ended"] == 1L else null,
                lastRoom = if (call) last["room"] as String? else null,
                unread = unread.size,
                unreadPreviews = unread.takeLast(8),
                pinned = prefs[peerId]?.first ?: false,
                muted = prefs[peerId]?.second ?: false,
                isSelf = peerId == myId,
                online = peer.optBoolean("online"),
                lastSeen = peer.optStr("last_seen"),
                // A read message counts as delivered too.
                delivered = last["delivered"] == 1L || last["read"] == 1L,
                read = last["read"] == 1L,
                lastRxEvent = run {
                    val e = db.kv("rxu:$peerId")
                    // rxu:<peer> holds a JSON array; only the last entry's "e" is shown, and a
                    // missing key reads as an empty array.
                    val arr = JSONArray(e ?: "[]")
                    if (arr.length() > 0) {
                        arr.optJSONObject(arr.length() - 1)?.optString("e")
                    } else {
                        null
                    }
                },
                mediaPath = (kind == "photo" || kind == "video")
                    .takeIf { it && last["deleted"] != 1L }
                    ?.let { last["media"] as String? }
                    ?.let { File(mediaDir(ctx), it) }
                    ?.takeIf { it.exists() }?.path,
                effectPending = last["sender"] != myId && last["fx_done"] != 1L &&
                    last["read"] != 1L && last["deleted"] != 1L && !call,
            )
        }.sortedByDescending { it.lastAt }
        return inbox
    }

    // Column-generic capture of a cursor row.
    internal fun Cursor.snapshot(): Map<String, Any?> = buildMap(maxOf(columnCount, 16)) {
        for (i in 0 until columnCount) {
            // Integers come back as Long, which is why callers compare flags with 1L; floats and
            // blobs are read as strings.
            val v: Any? = when (getType(i)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> getLong(i)
                else -> getString(i)
            }
            put(getColumnName(i), v)
        }
    }

    suspend fun thread(ctx: Context, peer: Long, since: Long, active: Boolean, network: Boolean = true): ThreadPage {
        if (network) try { Chat.sync(ctx) } catch (e: Exception) { Log.w("LeonE2E", "sync: $e") }
        me(ctx)
        // Marking read before querying makes the returned messages carry the updated read state.
        if (active) markRead(ctx, peer)
        val now = now()
        // put returns the previous poll time for this peer and records the new one, so tick is 0
        // on the first poll and the changed-since filter below then matches every older message,
        // up to 500.
        val tick = lastPoll.put(peer, now) ?: 0L
        val clear = cleared(ctx, peer)
        val alive = "peer = $peer AND hidden = 0 AND id > $clear"
        val msgs: List<Message>
        val latest: List<Message>
        val more: Boolean
        if (since <= 0) {
            // The newest 200 are fetched in descending order and reversed to oldest-first.
            msgs = messages(ctx, "$alive AND deleted = 0", emptyArray(), "id DESC", 200).reversed()
            // Requested 200 and got 200 → there may be more above.
            more = msgs.size == 200
            latest = emptyList()
        } else {
            // New messages and older ones changed since the previous poll,
            // with a 1.5s cushion.
            val delta = messages(ctx, "$alive AND id > ?", arrayOf(since))
            // Edits to messages at or below since are caught through changed; subtracting 1500 ms
            // from tick re-sends rows changed just before the last poll rather than risk missing
            // them.
            msgs = (messages(ctx, "$alive AND id <= ? AND changed >= ?",
                arrayOf(since, tick - 1500L), limit = 500) + delta).sortedBy { it.id }
            // The newest 60 messages, whatever `since` is.
            latest = messages(ctx, alive, emptyArray(), "id DESC", 60)
            // Delta polls never report more; older history comes from older().
            more = false
        }
        refreshPeople(ctx, listOf(peer), false, 20_000)
        val person = people(ctx)[peer]
        val muted = db(ctx).long("SELECT muted FROM chats WHERE peer = ?", peer) == 1L
        val pinned = db(ctx).query(
            "SELECT * FROM msgs WHERE $alive AND deleted = 0 AND pinned_at IS NOT NULL ORDER BY pinned_at DESC",
            emptyArray<Any>()
        ) { it.snapshot() }
        // Cursor = the newest id returned, never below `since`.
        val cursor = maxOf(since, msgs.maxOfOrNull { it.id } ?: 0L)
        val presence = person?.let {
            Presence(it.optBoolean("online"), it.optStr("last_seen"), it.optStr("bio"),
                it.optStr("username"), muted)
        }
        return ThreadPage(msgs, latest, cursor, more, pinned, presence)
    }

    // Older history for the up-scroll (cursor page).
    suspend fun older(ctx: Context, peer: Long, before: Long): ThreadPage {
        val clear = cleared(ctx, peer)
        val msgs = messages(ctx, "peer = $peer AND hidden = 0 AND id > $clear AND deleted = 0 AND id < ?",
            arrayOf(before), "id DESC", 100).reversed()
        // A full page of 100 means more history may remain; the cursor is unused here and left at
        // 0.
        return ThreadPage(msgs, emptyList(), 0, msgs.size == 100)
    }
}
