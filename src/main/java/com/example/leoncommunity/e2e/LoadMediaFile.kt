package com.example.leoncommunity.e2e

import android.content.Context
import com.example.leoncommunity.data.ApiException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.File

/** The on-disk file behind [name]; a queued blob is downloaded and decrypted first. */
suspend fun loadMediaFile(ctx: Context, name: String, onProgress: (Float) -> Unit): File {
    val file = File(Chat.mediaDir(ctx), name)
    // Return without locking only when the file exists and no row still holds a queued blob for
    // it.
    if (file.exists() && !name.isPending(ctx)) return file
    // One mutex per name, so concurrent callers never download or decrypt the same blob twice.
    val lock = Chat.fileLocks.getOrPut(name) { Mutex() }
    lock.withLock {
        // Checked again under the lock, because an earlier holder may have just finished this
        // file.
        if (file.exists() && !name.isPending(ctx)) return file
        val row = Chat.db(ctx).query(
            "SELECT blob FROM msgs WHERE media = ? AND blob IS NOT NULL LIMIT 1",
            arrayOf(name)
        ) { JSONObject(it.str("blob")) }.firstOrNull() ?: throw ApiException(404, "This file isn't on this device.")

        val blob = File(ctx.cacheDir, "$name.dl")
        // The partial output sits in the media directory so the rename stays in one directory; the
        // finally deletes both temporaries.
        val tmp = File(Chat.mediaDir(ctx), "$name.part")
        try {
            // A copy already found unreadable is never fetched again.
            if (row.has("failed")) throw ApiException(410, row.getString("failed"))
            if (!E2e.downloadBlob(ctx, row.getString("id"), blob, onProgress))
                giveUp(ctx, row, name, "This file is no longer available.")
            try {
                Le2e.decryptFileTo(
                    blob, tmp, row.getString("key"), row.getString("np"),
                    row.optString("sha").takeIf { it.isNotEmpty() }
                )
            } catch (e: Exception) {
                // Damaged or altered in storage: release it and record the failure.
                E2e.releaseBlob(ctx, row.getString("id"))
                giveUp(ctx, row, name, "This file is damaged and can't be opened.")
            }
            // Renamed before the blob column is cleared; if that update never runs, the file stays
            // pending and is rebuilt on the next call.
            tmp.renameTo(file)
            Chat.db(ctx).writableDatabase.execSQL("UPDATE msgs SET blob = NULL WHERE media = ?", arrayOf(name))
            E2e.releaseBlob(ctx, row.getString("id"))
        } finally { blob.delete(); tmp.delete() }
        return file
    }
}

/** Whether [name] is waiting on this device to pick up a queued file. */
private fun String.isPending(ctx: Context) =
    Chat.db(ctx).long("SELECT COUNT(*) FROM msgs WHERE media = ? AND blob IS NOT NULL", this) > 0

/** Ends the retries for a copy known to be broken: stores the verdict so every
 *  later attempt answers from the database instead of the network. */
private fun giveUp(ctx: Context, row: JSONObject, name: String, message: String): Nothing {
    // Overwrites the blob of every row with this name with a copy marked "failed", so later calls
    // throw 410 without a download.
    Chat.db(ctx).writableDatabase.execSQL(
        "UPDATE msgs SET blob = ? WHERE media = ?",
        arrayOf(JSONObject(row.toString()).put("failed", message).toString(), name)
    )
    throw ApiException(410, message)
}
