package com.example.leoncommunity.e2e

import android.content.Context
import android.graphics.BitmapFactory
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.ApiException
import com.example.leoncommunity.data.Message
import java.io.File

/** Copy a media file into the media store, enqueue a row carrying its metadata and hand it
 *  to the engine. Files over 100 MB are rejected up-front. */
internal suspend fun deliverMedia(
    ctx: Context, peer: Long, src: File, kind: String, mime: String?,
    displayNameIn: String?, width: Int?, height: Int?, durationMs: Long?,
    waveform: List<Int>?, caption: String?, replyTo: Long?,
    groupId: String?, forwardedFrom: String?,
    onProgress: (Float) -> Unit, onWaiting: (Boolean) -> Unit,
): Message {
    // 104,857,600 bytes is 100 × 1024 × 1024. The check runs before the copy so an oversized file
    // never reaches the media store.
    if (src.length() > Api.MAX_UPLOAD_BYTES) throw ApiException(413, "Files over 100 MB can't be sent.")
    val guessed = mime ?: when (kind) {
        "photo" -> "image/jpeg"
        "voice" -> if (src.name.endsWith(".ogg")) "audio/ogg" else "audio/mp4"
        "video_note" -> "video/mp4"
        else -> "application/octet-stream"
    }
    // The stored name is a random id, and only the extension comes from the picked name, so that
    // name never shapes the path.
    val stored = "${Le2e.randomId()}.${Chat.safeExt(displayNameIn ?: src.name, guessed, kind)}"
    val dest = File(Chat.mediaDir(ctx), stored)
    // Ingest the picked file into our media store, then upload straight from there.
    // (Stream it, don't read it whole — a video can be large.)
    src.copyTo(dest, overwrite = true)
    var w = width
    var h = height
    if (kind == "photo" && (w == null || h == null)) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(dest.path, bounds)
        // A bounds-only decode reads the size without loading pixels. An outWidth of 0 or less
        // means the photo is unreadable, so the copy is removed.
        if (bounds.outWidth <= 0) { dest.delete(); throw ApiException(422, "That photo could not be read.") }
        w = bounds.outWidth; h = bounds.outHeight
    }
    // Control characters and slashes become underscores, and the name is capped at 255 characters.
    // Voice and video notes store no name.
    val name = if (kind != "voice" && kind != "video_note") (displayNameIn ?: src.name)
        .replace(Regex("[\\x00-\\x1F/\\\\]"), "_").take(255) else null
    // A blank caption is stored as null.
    val text = caption?.trim()?.takeIf { it.isNotEmpty() }
    val reply = Chat.replyJson(ctx, peer, replyTo, null)
    val (id, uid) = Chat.newRow(ctx, peer, kind, text) {
        put("media", stored)
        if (name != null) put("file_name", name)
        put("mime", guessed)
        if (w != null) put("width", w)
        if (h != null) put("height", h)
        if (durationMs != null) put("duration_ms", durationMs)
        if (!waveform.isNullOrEmpty()) put("waveform", waveform.joinToString(","))
        if (!groupId.isNullOrEmpty()) put("grp", groupId)
        if (!forwardedFrom.isNullOrEmpty()) put("fwd", forwardedFrom)
        if (reply != null) { put("reply_uid", reply.first); put("reply_quote", reply.second) }
        put("file_size", dest.length())
    }
    // The finally block clears this flag whether delivery succeeds or throws.
    Chat.uploading.add(uid)
    try {
        Chat.deliver(ctx, id, onProgress, onWaiting)
    } catch (e: Exception) {
        // Don't leave a broken bubble: drop the row and its attachment file, and retract what was sent.
        Chat.db(ctx).writableDatabase.delete("msgs", "id = ?", arrayOf(id.toString()))
        dest.delete()
        Chat.retractSent(ctx, uid)
        throw e
    } finally {
        Chat.uploading.remove(uid)
    }
    return Chat.byId(ctx, id)!!
}
