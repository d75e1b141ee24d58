package com.example.leoncommunity.e2e

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.leoncommunity.call.CallActivity
import com.example.leoncommunity.data.ApiException
import com.example.leoncommunity.live.Typing
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object Chat {

    /**
     * With a SupervisorJob, one failed upload does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Uids of messages whose attachment upload is running in this process.
    private val uploading = mutableSetOf<String>()

    // Ids of message rows whose unfinished upload has been picked up again.
    private val resuming = mutableSetOf<Long>()

    // Upload progress of an attachment, per row.
    val resendProgress: SnapshotStateMap<Long, Float> = mutableStateMapOf()

    // Whether an attachment upload is waiting, per row.
    val resendWaiting: SnapshotStateMap<Long, Boolean> = mutableStateMapOf()

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The snapshot maps are only written from the main thread through this.
     */
    private fun onMain(block: () -> Unit) { mainHandler.post { block() } }

    // Encrypts a stored attachment, uploads it for the peer's devices, sends the payload and
    // marks the row sent. The encrypted copy in the cache is removed either way.
    private suspend fun deliverNow(
        ctx: Context,
        id: Long,
        onProgress: (Float) -> Unit,
        onWaiting: (Boolean) -> Unit,
    ) {
        val msg = row(ctx, id) ?: throw ApiException(404, "Message not found")
        val peer = msg["peer"] as Long
        val uid = msg["uid"] as String
        val kind = msg["kind"] as String
        val src = File(mediaDir(ctx), msg["media"] as String)
        if (!src.exists()) {
            throw ApiException(410, "The file is gone from this phone.")
        }
        val mime = msg["mime"] as String? ?: "application/octet-stream"
        val fileName = msg["file_name"] as String?
        val width = (msg["width"] as Long?)?.toInt()
        val height = (msg["height"] as Long?)?.toInt()
        val durationMs = msg["duration_ms"] as Long?
        val waveform = msg["waveform"] as String?
        val caption = if (kind != "voice" && kind != "video_note") msg["body"] as String? else null
        val blob = File(ctx.cacheDir, "$uid.blob")
        Typing.send(ctx, peer, kind)
        val started = now()
        Log.i("LeonUpload", "deliver $kind ${src.length()} B")
        try {
            val targets: List<E2e.Target> = untilThrough(onWaiting) { E2e.targets(ctx, peer) }
            Log.i("LeonUpload", "targets ${targets.size} after ${now() - started} ms")
            // The peer must own at least one listed device. Other targets alone are not enough,
            // while messages to oneself skip this check.
            if (peer != me(ctx) && targets.none { it.user == peer }) {
                throw ApiException(409, nameOf(ctx, peer) + " needs to update Leon Community before they can receive files.")
            }
            if (targets.isNotEmpty()) {
                val key = Le2e.encryptFileTo(src, blob) { onProgress(it) }
                val blobId = E2e.uploadResumable(
                    ctx, peer, blob, targets.map { it.device },
                    { p ->
                        onProgress(p)
                        // The typing signal is sent again on each progress step while the upload
                        // runs.
                        Typing.send(ctx, peer, kind)
                    },
                    onWaiting,
                    { batch -> rememberSent(ctx, uid, batch) },
                )
                val file = JSONObject().put("blob", blobId).put("key", key.key)
                    .put("np", key.np).put("sha", key.sha256)
                    .put("size", key.size).put("mime", mime)
                if (kind != "voice" && kind != "video_note" && fileName != null) {
                    file.put("name", fileName)
                }
                if (width != null) file.put("w", width)
                if (height != null) file.put("h", height)
                if (durationMs != null) file.put("dur", durationMs)
                // An empty waveform is omitted just like a missing one.
                if (!waveform.isNullOrEmpty()) file.put("wave", waveform)
                val payload = basePayload(uid, peer, kind, caption).put("f", file)
                (msg["grp"] as String?)?.let { payload.put("g", it) }
                (msg["fwd"] as String?)?.let { payload.put("fw", it) }
                (msg["reply_uid"] as String?)?.let { payload.put("rp", JSONObject().put("id", it)) }
                untilThrough(onWaiting) { E2e.send(ctx, peer, payload, uid) }
            }
            // With no target devices, which only gets past the check above when the peer is this
            // user, nothing is uploaded and the row is still marked sent.
            db(ctx).writableDatabase.execSQL(
                "UPDATE msgs SET sent = 1, changed = ? WHERE id = ?",
                arrayOf(now(), id)
            )
            onProgress(1.0f)
            Log.i("LeonUpload", "delivered $kind in ${now() - started} ms")
        } finally {
            // Runs on success and failure alike, so a retry always encrypts the stored file again
            // rather than reusing a stale blob.
            blob.delete()
        }
    }

    // Ends calls this device started that never got an end row, unless a call is on screen.
    private fun endStaleCalls(ctx: Context) {
        if (CallActivity.isActive) return
        val stale = db(ctx).query(
            "SELECT DISTINCT room FROM msgs WHERE sender = ? AND kind LIKE 'call_%' AND ended = 0 AND room IS NOT NULL AND at < ?",
            arrayOf<Any?>(me(ctx), now() - 120000)
        ) { it.getString(0) }
        for (room in stale) {
            try {
                // The query excludes null rooms. Errors are swallowed so one room cannot stop the
                // rest from ending.
                callEnded(ctx, room!!)
            } catch (_: Exception) {
            }
        }
    }

    // Picks up attachments of this user that were never sent and are not uploading already.
    private fun resumeUploads(ctx: Context) {
        val me = me(ctx)
        val rows = db(ctx).query(
            "SELECT id, uid FROM msgs WHERE sender = ? AND sent = 0 AND media IS NOT NULL AND deleted = 0 AND hidden = 0 ORDER BY id",
            arrayOf<Any?>(me)
        ) { it.getLong(0) to it.getString(1) }
        for ((id, uid) in rows) {
            // add returns false when the row is already being resumed, so each row gets one resume
            // at a time.
            if (uid !in uploading && resuming.add(id)) {
                // Progress is set to zero before the launch so the row shows it at once.
                onMain { resendProgress[id] = 0f }
                scope.launch {
                    try {
                        deliverNow(
                            ctx, id,
                            { p -> onMain { resendProgress[id] = p } },
                            { w -> onMain { resendWaiting[id] = w } },
                        )
                    } catch (_: Exception) {
                    } finally {
                        // Cleared even after a failure, so a later call can pick the row up again.
                        resuming.remove(id)
                        onMain {
                            resendProgress.remove(id)
                            resendWaiting.remove(id)
                        }
                    }
                }
            }
        }
    }

    // The kv key under which a sent message is remembered; a new one is ordered by time.
    private fun sentKey(ctx: Context, uid: String): String =
        db(ctx).query("SELECT k FROM kv WHERE k LIKE ? LIMIT 1", arrayOf<Any?>("sent:%:$uid")) { it.getString(0) }
            .firstOrNull() ?: "sent:%013d:%s".format(now(), uid)
}
