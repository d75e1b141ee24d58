package com.example.leoncommunity.media

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.leoncommunity.data.Api
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * A model pack the app downloads on demand. It never ships in the APK; every
 * part is checked against its pinned sha-256 before the pack counts as READY.
 */
open class ModelPack(
    private val remote: String,        // path segment under Api.BASE, also the files dir name
    private val version: String,       // files live in filesDir/{remote}/{version}/
    private val what: String,          // "upscale model", "voice model", ... — used in error messages
    private val logTag: String,
    // Sideloading: a pack copied into getExternalFilesDir(null)/<sideload>/ is
    // adopted like a download — every part is checked against its pinned
    // sha-256 first. Afterwards either the whole sideload dir is removed
    // (dropSideloadDir) or, part by part, whatever dropSideloaded says.
    private val sideload: String,      // dir name under getExternalFilesDir(null)
    private val dropSideloadDir: Boolean,
    private val dropSideloaded: (partName: String) -> Boolean, // delete this sideloaded part after adopting it?
    val parts: List<Part>,
) {
    /**
     * size is in bytes and must be exact; sha256 is lowercase hex.
     */
    class Part(val name: String, val size: Long, val sha256: String)

    enum class State { MISSING, DOWNLOADING, READY, FAILED }

    // downloads run on the IO dispatcher; a failed job doesn't cancel the scope
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    // the last cancelled job; a new download waits for it to wind down
    private var stopping: Job? = null
    private var checked = false

    // sum of all part sizes — the denominator for overall progress
    val totalBytes = parts.sumOf { it.size }

    var state by mutableStateOf(State.MISSING)
        private set
    var progress by mutableFloatStateOf(0f)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    // short status text for the UI, e.g. while a sideloaded copy is adopted
    var note by mutableStateOf<String?>(null)
        private set

    fun dir(ctx: Context) = File(ctx.filesDir, "$remote/$version")
    private fun okMark(ctx: Context) = File(dir(ctx), ".verified")

    // checks the disk once, on the first call; leaves a running download's
    // state alone
    fun ready(ctx: Context): Boolean {
        if (!checked) {
            checked = true
            // A stale checked flag is harmless after delete(), because delete() sets MISSING
            // itself.
            if (state != State.DOWNLOADING) state = if (verifiedOnDisk(ctx)) State.READY else State.MISSING
        }
        return state == State.READY
    }

    private fun verifiedOnDisk(ctx: Context): Boolean {
        val d = dir(ctx)
        // the marker holds the parts' sha-256s and is written only after every
        // part verified (see start()); any other content means a different
        // file set, and every part must also be at its full size
        val id = parts.joinToString("\n") { it.sha256 }
        // For two parts, the marker text is "<sha1>\n<sha2>". Any change to a part's hash or to
        // the part order invalidates it.
        return okMark(ctx).let { it.isFile && it.readText() == id } &&
            parts.all { File(d, it.name).length() == it.size }
    }

    /**
     * Download every missing part (resuming partial files), verify each by
     * sha-256, then write the marker — only then does the pack count as READY.
     * Does nothing while a download runs or when the pack is already ready.
     */
    fun start(ctx: Context) {
        // application context: the job may outlive the caller
        val ctx = ctx.applicationContext
        if (job?.isActive == true) return
        if (ready(ctx)) return
        state = State.DOWNLOADING
        error = null
        val prev = stopping
        job = scope.launch {
            try {
                prev?.join()
                val d = dir(ctx).apply { mkdirs() }
                // a full copy already sits in the sideload dir? adopt it
                // instead of downloading
                if (hasSideload(ctx)) note = "Using the copy already on this phone…"
                adoptSideloaded(ctx, d)
                note = null
                // long reads, no whole-call deadline
                val http = Api.client.newBuilder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .callTimeout(0, TimeUnit.SECONDS)
                    .build()
                var doneBytes = 0L
                for (part in parts) {
                    val f = File(d, part.name)
                    // a full-size file still has to pass the sha check; anything
                    // else is removed and pulled again
                    if (f.length() == part.size && sha(f) == part.sha256) { doneBytes += part.size; progress = doneBytes.toFloat() / totalBytes; continue }
                    // The target is removed before its .part is fetched, so only a verified rename
                    // ever recreates it.
                    f.delete()
                    val partial = File(d, "${part.name}.part")
                    // a partial file larger than the part can't be resumed —
                    // start over
                    if (partial.length() > part.size) partial.delete()
                    // resume + retry: up to 30 retries, waiting 1s per attempt
                    // (capped at 30s); the count resets after a completed response
                    var attempts = 0
                    while (partial.length() < part.size) {
                        // The same applies here: returning leaves state untouched and cancel()
                        // resets it.
                        if (!isActive) return@launch
                        val from = partial.length()
                        val req = Request.Builder()
                            .url("${Api.BASE}/$remote/$version/${part.name}")
                            .header("Authorization", "Bearer ${Api.token(ctx) ?: ""}")
                            .apply { if (from > 0) header("Range", "bytes=$from-") }
                            .get().build()
                        try {
                            http.newCall(req).execute().use { resp ->
                                if (resp.code == 401) throw IllegalStateException("Sign in again to download $what.")
                                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                                // append only if the server honoured the range; else start over
                                val append = resp.code == 206 && from > 0
                                if (!append) partial.delete()
                                val body = resp.body ?: throw IOException("empty response")
                                FileOutputStream(partial, append).use { out ->
                                    val buf = ByteArray(65_536)
                                    val stream = body.byteStream()
                                    var n: Int
                                    // This is read after any delete, so on a resumed request it
                                    // starts at the bytes already on disk, and on a fresh one at
                                    // 0.
                                    var got = partial.length()
                                    while (true) {
                                        // Returning here leaves state untouched; cancel() is what
                                        // moves it back to MISSING.
                                        if (!isActive) return@launch
                                        n = stream.read(buf)
                                        if (n < 0) break
                                        out.write(buf, 0, n)
                                        got += n
                                        // For example, with totalBytes 1000, doneBytes 400 and got
                                        // 100, progress is 0.5.
                                        progress = (doneBytes + got).toFloat() / totalBytes
                                    }
                                }
                            }
                            // This line is reached only after a response streamed to its end. The
                            // loop condition then decides whether another ranged request is
                            // needed.
                            attempts = 0
                        } catch (e: IOException) {
                            // The 31st consecutive failure is rethrown. Before that, attempt 5
                            // waits 5s, and attempt 30 waits the 30s cap.
                            if (++attempts > 30) throw e
                            delay(minOf(30_000L, attempts * 1_000L)) // 1s → 30s cap
                        }
                    }
                    if (sha(partial) != part.sha256) {
                        partial.delete()
                        // This is not an IOException either, so a bad hash is never retried; the
                        // partial file is deleted first so the next start() begins from zero.
                        throw IllegalStateException("The downloaded file didn't check out — try again.")
                    }
                    // Both files sit in the same dir, so this is a rename, not a copy.
                    if (!partial.renameTo(f)) throw IOException("Couldn't save ${part.name}")
                    doneBytes += part.size
                }
                // marker last: written only once every part has verified
                okMark(ctx).writeText(parts.joinToString("\n") { it.sha256 })
                progress = 1f
                state = State.READY
            } catch (e: CancellationException) {
                // This catch must stay ahead of the generic one: on the JVM the coroutine
                // cancellation exception is this class, so a cancelled job would otherwise be
                // reported as FAILED with an error message.
                if (job === coroutineContext[Job]) state = State.MISSING // partials stay on disk — a re-tap resumes
            } catch (e: Exception) {
                Log.w(logTag, "model download failed: $e")
                error = e.message ?: "Download failed"
                state = State.FAILED
            }
        }
    }

    fun hasSideload(ctx: Context): Boolean {
        val root = ctx.getExternalFilesDir(null) ?: return false
        // parts must be non-empty, because maxBy throws on an empty list.
        val p = parts.maxBy { it.size } // the largest part present at FULL size = the copy landed
        return File(root, "$sideload/${p.name}").length() == p.size
    }

    fun cancel() {
        job?.let { stopping = it }
        job?.cancel()
        job = null
        if (state == State.DOWNLOADING) state = State.MISSING
    }

    // removes the pack from this device; start() can pull it again
    fun delete(ctx: Context) {
        cancel()
        dir(ctx).deleteRecursively()
        // progress resets to 0 so the UI doesn't show the old download's fraction.
        state = State.MISSING
        progress = 0f
    }

    // Copy any sideloaded part that verifies into the pack dir. The external
    // dir isn't trusted blindly — a part may be truncated mid-copy, or belong
    // to a different build that shares a filename.
    private fun adoptSideloaded(ctx: Context, d: File) {
        val root = ctx.getExternalFilesDir(null) ?: return // no external storage mounted
        val src = File(root, sideload)
        for (part in parts) {
            val inCache = File(d, part.name)
            val staged = File(src, part.name)
            // This check is by size only; start() still hashes the file before counting it as
            // done.
            if (inCache.length() == part.size) continue // already in the pack dir
            if (staged.length() != part.size) continue   // absent or incomplete
            if (sha(staged) != part.sha256) continue     // different build → don't adopt
            staged.copyTo(inCache, overwrite = true)
            // Per-part deletion applies only when the whole dir is not removed afterwards.
            if (!dropSideloadDir && dropSideloaded(part.name)) staged.delete()
        }
        if (dropSideloadDir) src.deleteRecursively() // remove the whole sideload dir
    }

    private fun sha(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65_536)
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // 32 digest bytes become 64 lowercase hex chars. Part.sha256 must use the same form or
        // every comparison fails.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
