package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.use
import kotlinx.coroutines.CompletableDeferred
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Persistent avatar images with version-checked refresh.
 *
 * A versioned URL (`?v=` / `&v=`) that is already cached is rendered straight
 * from disk with no network request; unversioned URLs are revalidated at most
 * once per process.
 */
object AvatarStore {
    val client = OkHttpClient()

    /** Decoded-bitmap memory cache, bounded to 16 MiB of pixel data. */
    val memory = object : LruCache<String, ImageBitmap>(16777216) {
        // Counts four bytes per pixel, so a 128×128 avatar uses 65,536 of the 16,777,216-byte
        // budget.
        override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
    }

    /** Urls already revalidated this process — don't re-request per recomposition. */
    private val rechecked = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    fun file(ctx: Context, url: String): File {
        val hash = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(ctx.cacheDir, "avatars").apply { mkdirs() }, hash)
    }

    /**
     * Ensures the avatar for [url] is on disk (downloading/refreshing when needed)
     * WITHOUT decoding — returns true when new bytes were written, so the caller
     * can replace the decoded bitmap immediately.
     */
    suspend fun ensure(ctx: Context, url: String): Boolean {
        val f = file(ctx, url)
        val versioned = "?v=" in url || "&v=" in url
        // Versioned-and-cached needs no network at all. Unversioned (or missing)
        // files revalidate at most once per process.
        if (f.exists() && (versioned || !rechecked.add(url))) return false

        val deferred = CompletableDeferred<Boolean>()
        // The first caller gets null and fetches; later callers for the same url wait on its
        // result.
        val gate = inflight.putIfAbsent(url, deferred)
        if (gate != null) return gate.await() // another caller is fetching this exact url
        var updated = false
        try {
            val fresh = try {
                // Network failures simply keep the cached bytes (offline-first).
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (resp.isSuccessful) resp.body?.bytes() else null
                }
            } catch (e: Exception) {
                null
            }
            if (fresh != null && fresh.isNotEmpty()) {
                // Identical bytes report false, leaving decoded bitmaps in memory untouched.
                updated = !f.exists() || !f.readBytes().contentEquals(fresh)
                if (updated) {
                    // Written beside the target in the same directory so the rename does not cross
                    // filesystems.
                    val tmp = File(f.parentFile, f.name + ".tmp")
                    tmp.writeBytes(fresh)
                    tmp.renameTo(f) // atomic-ish swap, avoids torn reads
                    // Drop stale decoded entries for this url (any decode tier).
                    memory.snapshot().keys
                        .filter { it.startsWith("$url|") }
                        .forEach { memory.remove(it) }
                }
            }
        } finally {
            // In finally so waiters are released even if the fetch or write throws.
            deferred.complete(updated)
            inflight.remove(url)
        }
        return updated
    }

    /** De-dup concurrent downloads of the same url. */
    private val inflight = java.util.concurrent.ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    /** Decodes the cached file to an [ImageBitmap], downscaled toward [maxPx]. */
    fun decode(f: File, maxPx: Int): ImageBitmap? = runCatching {
        // Two-pass: read bounds, then decode at a power-of-two sub-sampling so we
        // never hold a full-size bitmap for what renders at dp size.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, opts)
        var sample = 1
        // Doubles the sample only while both halved sides still reach maxPx, so the decoded bitmap
        // never drops below maxPx when the source is larger: 1024×1024 at maxPx 200 gives sample
        // 4, decoding to 256×256.
        while (opts.outWidth / (sample * 2) >= maxPx && opts.outHeight / (sample * 2) >= maxPx) {
            sample *= 2
        }
        BitmapFactory.decodeFile(
            f.path,
            BitmapFactory.Options().apply { inSampleSize = sample }
        )?.asImageBitmap()
    }.getOrNull()
}
