package com.example.leoncommunity.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.FileOutputStream

/**
 * Chat wallpapers: a global pick plus optional per-chat overrides,
 * persisted in shared preferences.
 */
object Wallpapers {
    /**
     * Used whenever neither the chat nor "all" has a pick.
     */
    private const val DEFAULT = "terminal"
    val STYLES = listOf(
        WallpaperStyle("terminal", "Terminal", "grid + scattered glyphs"),
        WallpaperStyle("matrix", "Matrix", "falling code rain"),
        WallpaperStyle("circuit", "Circuit", "PCB traces & vias"),
        WallpaperStyle("hex", "Hive", "honeycomb, lit cells"),
        WallpaperStyle("radar", "Radar", "sweep, rings, targets"),
        WallpaperStyle("synth", "Synthwave", "neon sun & grid floor"),
        WallpaperStyle("binary", "Binary", "waves of 0 and 1"),
        WallpaperStyle("darknet", "Darknet", "nodes & links"),
        WallpaperStyle("plain", "Plain", "just the theme"),
    )

    /** "all" plus one entry per conversation peer; absent = [DEFAULT]. */
    private val picks = mutableStateMapOf<String, String>()
    private var loaded = false

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("leon_community_ui", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        // Later calls return at once, even with another Context, so in-memory picks are never
        // reloaded over.
        if (loaded) return
        loaded = true
        // The prefs file is shared, so only String values under wp_ keys are taken, with the
        // prefix stripped.
        for ((k, v) in prefs(ctx).all) {
            if (k.startsWith("wp_") && v is String) {
                picks[k.removePrefix("wp_")] = v
            }
        }
    }

    /** What a chat shows right now: its own pick, else the global one. */
    fun forChat(peer: Long?): String =
        peer?.let { picks[it.toString()] } ?: picks["all"] ?: DEFAULT

    /** The chat's own override, or null when it has none. */
    fun own(peer: Long): String? = picks[peer.toString()]

    /** The global pick, else [DEFAULT]. */
    fun global(): String = picks["all"] ?: DEFAULT

    /** null removes the per-chat override (back to the global wallpaper). */
    fun set(ctx: Context, peer: Long?, value: String?) {
        // A null peer targets the global pick, and clearing that falls back to DEFAULT.
        val key = peer?.toString() ?: "all"
        val previous = picks[key]
        // Memory changes first, so observers update at once; apply() persists asynchronously.
        if (value == null) picks.remove(key) else picks[key] = value
        prefs(ctx).edit().apply {
            if (value == null) remove("wp_$key") else putString("wp_$key", value)
        }.apply()
        // drop a replaced photo file nothing else still points at
        if (previous != null && previous.startsWith("photo:") &&
            previous != value && picks.values.none { it == previous }
        ) {
            // Photo values name a file under dir().
            File(dir(ctx), previous.removePrefix("photo:")).delete()
        }
    }

    fun dir(ctx: Context) =
        File(ctx.filesDir, "wallpapers").apply { mkdirs() }

    /**
     * Copies a picked photo into app storage, downscaled and with its EXIF
     * rotation baked in. Returns the stored key ("photo:<name>") or null.
     */
    fun importPhoto(ctx: Context, uri: Uri): String? = try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass reads the size without allocating pixels. Each pass reopens the
        // stream because decoding consumes it.
        ctx.contentResolver.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, opts)
        }
        // largest power-of-two sample that keeps the long side at 1600px or more
        var sample = 1
        // With a 4000px long side, 4000/2=2000 gives sample 2, and 4000/4=1000 stops the loop,
        // decoding at 2000px.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= 1600) sample *= 2
        // A null decode throws here, and the outer catch returns null.
        val bmp = ctx.contentResolver.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(
                it, null, BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }!!
        // Unreadable EXIF means no rotation rather than a failed import.
        val rotation = try {
            ctx.contentResolver.openInputStream(uri)!!.use {
                val o = ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
                )
                // Mirrored and transposed orientations are treated as unrotated.
                when (o) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        } catch (_: Exception) {
            0f
        }
        val fixed = if (rotation != 0f) {
            Bitmap.createBitmap(
                bmp, 0, 0, bmp.width, bmp.height,
                Matrix().apply { postRotate(rotation) }, true,
            )
        } else {
            bmp
        }
        val name = "wp_${System.currentTimeMillis()}.jpg"
        FileOutputStream(File(dir(ctx), name)).use {
            fixed.compress(Bitmap.CompressFormat.JPEG, 88, it)
        }
        "photo:$name"
    } catch (_: Exception) {
        // Any failure, including a null stream from the resolver, yields null.
        null
    }
}

/** A built-in wallpaper: its id (what [Wallpapers] keeps), its name and a line on how it looks. */
class WallpaperStyle(val id: String, val name: String, val tagline: String)
