package com.example.leoncommunity.e2e

import android.content.Context
import android.util.Log
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.ApiException
import com.example.leoncommunity.data.Message
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Chat {
    /**
     * With SupervisorJob, one failing launch does not cancel the scope or the jobs it runs after
     * that.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val FILE_KINDS = setOf("photo", "video", "file", "audio", "voice", "video_note")

    enum class MediaState { READY, PENDING, FAILED }

    // ---- forward -----------------------------------------------------------------------

    /** Re-send a message to up to 20 other chats. The payload carries the original
     *  sender's name (`fw`) — "Forwarded from X" credits X, not the person resending. */
    suspend fun forward(ctx: Context, messageId: Long, to: List<Long>): List<Message> {
        val src = row(ctx, messageId) ?: throw ApiException(404, "Message not found")
        val kind = src["kind"] as String
        // Deleted messages and call records have nothing to resend and are rejected before any row
        // is written.
        if (src["deleted"] == 1L || kind.startsWith("call_"))
            throw ApiException(422, "This message can't be forwarded.")
        val myId = me(ctx)
        // An existing `fwd` value is kept, so forwarding a forward still credits the first sender,
        // not the one who forwarded it.
        val fwd = (src["fwd"] as String?)
            ?: if (src["sender"] == myId) Api.myName(ctx) ?: "You"
               else people(ctx)[src["sender"] as Long]?.optString("name") ?: "Unknown"
        val out = ArrayList<Message>()
        // Duplicate targets are sent once, and any targets past the first 20 distinct ones are
        // ignored without an error.
        for (target in to.distinct().take(20)) {
            if (kind in FILE_KINDS) {
                // An album gets a group hash derived for the target chat and the current
                // minute, so photos forwarded together still bundle there.
                val srcGrp = src["grp"] as String?
                out += sendMedia(ctx, target, kind, mediaFile(ctx, src["media"] as String),
                    src["duration_ms"] as Long?,
                    (src["waveform"] as String?)?.split(',')
                        ?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList(),
                    {}, src["mime"] as String?, src["file_name"] as String?, src["body"] as String?,
                    (src["width"] as Long?)?.toInt(), (src["height"] as Long?)?.toInt(), null,
                    srcGrp?.let {
                        // The hash mixes the source group with the target chat and the current
                        // minute, so an album's photos forwarded within the same minute to the
                        // same chat share one group, while a later forward or another target gets
                        // a new one. Only the first 20 characters are kept.
                        Le2e.identityHash(Le2e.b64(it.toByteArray()),
                            Le2e.b64("$target:${now() / 60000}".toByteArray()))
                            .take(20)
                    }, fwd)
            } else {
                val (id, key) = newRow(ctx, target, kind, src["body"] as String?) {
                    it.put("fwd", fwd)
                }
                queue(ctx, target, basePayload(key, target, kind, src["body"] as String?)
                    .put("fw", fwd), key)
                out += byId(ctx, id)!!
            }
        }
        // One kick after the loop sends everything queued for all targets.
        kick(ctx)
        return out
    }

    // ---- media -------------------------------------------------------------------------

    /** Store one attachment as a new message row in chat [chatId] and queue it for
     *  sending; `duration_ms`/`waveform`/`mime`/`fileName`/`caption` ride along for the
     *  kinds that use them, and [group] tags an album bundle. */
    suspend fun sendMedia(
        ctx: Context, chatId: Long, kind: String, file: File,
        durationMs: Long?, waveform: List<Int>, onProgress: (Float) -> Unit,
        mime: String?, fileName: String?, caption: String?,
        width: Int?, height: Int?,
        replyTo: Long?, group: String?, forwardedFrom: String? = null,
        onWaiting: (Boolean) -> Unit = {}
    ): Message = withContext(Dispatchers.IO) {
        val (id, key) = newRow(ctx, chatId, kind, caption) {
            it.put("media", file.name)
            it.put("mime", mime)
            it.put("file_name", fileName)
            it.put("width", width)
            it.put("height", height)
            it.put("duration_ms", durationMs)
            // An empty waveform is stored as an empty string. When it is parsed back, the blank
            // entry fails `toIntOrNull` and is dropped, giving an empty list again.
            it.put("waveform", waveform.joinToString(","))
            it.put("reply", replyTo)
            it.put("grp", group)
            it.put("fwd", forwardedFrom)
        }
        val payload = basePayload(key, chatId, kind, caption)
        if (forwardedFrom != null) payload.put("fw", forwardedFrom)
        queue(ctx, chatId, payload, key)
        checkNotNull(byId(ctx, id))
    }

    fun mediaCacheFile(ctx: Context, name: String): File = File(mediaDir(ctx), name)

    fun markFxDone(ctx: Context, id: Long) {
        // This is fire-and-forget: it returns before the update is written.
        scope.launch {
            db(ctx).exec("UPDATE msgs SET fx_done = 1 WHERE id = ?", arrayOf<Any?>(id))
        }
    }

    /** No row with a blob means a local file (ready if it is on disk); a blob marked
     *  `"failed"` is a failed transfer, any other blob is still pending. */
    fun mediaState(ctx: Context, name: String): MediaState {
        val blob = db(ctx).query("SELECT blob FROM msgs WHERE media = ? LIMIT 1",
            arrayOf<Any?>(name)) { it.getString(0) }.firstOrNull()
        return if (blob == null) {
            if (File(mediaDir(ctx), name).exists()) MediaState.READY else MediaState.FAILED
        } else if (blob.contains("\"failed\"")) MediaState.FAILED else MediaState.PENDING
    }

    /** The local cache file of a media message. */
    suspend fun mediaFile(ctx: Context, name: String, onProgress: ((Float) -> Unit)? = null): File =
        withContext(Dispatchers.IO) {
            mediaCacheFile(ctx, name).also { onProgress?.invoke(1f) }
        }

    /** Fetch the 20 newest media messages in the background so they are in the cache
     *  before the user opens them. Photos, voice notes and video notes always go;
     *  anything else over 25 MB is left for a tap. */
    internal suspend fun autoDownload(ctx: Context) {
        val rows = db(ctx).query(
            "SELECT media, kind, file_size FROM msgs WHERE blob IS NOT NULL AND blob NOT LIKE '%\"failed\"%' AND deleted = 0 ORDER BY id DESC LIMIT 20",
            arrayOf<Any?>()
        ) { Triple(it.getString(0), it.getString(1), it.getLong(2)) }
        for ((media, kind, size) in rows) {
            // 25 MB here is 26,214,400 bytes. Photos, voice notes and video notes are fetched
            // whatever their size.
            if (kind !in listOf("photo", "voice", "video_note") && size > 25L * 1024 * 1024) continue
            try {
                mediaFile(ctx, media!!)
            } catch (e: Exception) {
                Log.w("LeonE2E", "auto-download $media: $e")
            }
        }
    }
}
