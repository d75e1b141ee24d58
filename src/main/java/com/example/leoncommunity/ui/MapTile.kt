package com.example.leoncommunity.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val tileClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

// The tile server; the system property leon.tile_base points it elsewhere (as leon.api_base does
// the backend).
private val TILE_BASE get() = System.getProperty("leon.tile_base") ?: "https://tile.openstreetmap.org"

// in-memory cache of rendered maps, keyed by position and zoom
private val mapCache = ConcurrentHashMap<String, ImageBitmap>()

/**
 * Renders an OpenStreetMap view centered on (lat, lng) by stitching a 3×3
 * grid of 256px tiles and cropping the composite to 520×300.
 * Returns null until the composite is ready (or if every tile fails), so the
 * caller can fall back to a placeholder. Disk lookup, tile fetching and
 * rendering run on the IO dispatcher; complete results are also cached on disk.
 */
@Composable
fun rememberMapTile(lat: Double, lng: Double, zoom: Int): ImageBitmap? {
    val context = LocalContext.current
    // Coordinates are rounded to 5 decimals, so points closer than that share one memory entry and
    // one PNG file.
    val key = "%.5f_%.5f_%d".format(lat, lng, zoom)
    val image = remember(key) { mutableStateOf(mapCache[key]) }

    LaunchedEffect(key) {
        if (image.value != null) return@LaunchedEffect // already in session cache
        image.value = withContext(Dispatchers.IO) {
            val diskFile = File(context.cacheDir, "maps").apply { mkdirs() }.let { File(it, "$key.png") }
            var complete = true
            val bmp = if (diskFile.exists()) {
                BitmapFactory.decodeFile(diskFile.absolutePath)
            } else {
                render(lat, lng, zoom)?.let { (bm, whole) ->
                    complete = whole
                    if (complete) try { FileOutputStream(diskFile).use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) } } catch (_: Exception) {}
                    bm
                }
            }
            bmp?.asImageBitmap()?.also { if (complete) mapCache[key] = it }
        }
    }
    return image.value
}

@Composable
fun MapTileImage(img: ImageBitmap) {
    Image(bitmap = img, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
}

// The map and whether every existing tile of the grid was drawn.
private fun render(lat: Double, lng: Double, zoom: Int): Pair<Bitmap, Boolean>? {
    val n = 1 shl zoom
    val px = (lng + 180.0) / 360.0 * n
    // Web Mercator tile row. Latitude is clamped to ±85° so tan and 1/cos stay finite near the
    // poles. At lat 0 this gives py = n/2.
    val py = (1.0 - ln(tan(Math.toRadians(lat.coerceIn(-85.0, 85.0))) + 1.0 / cos(Math.toRadians(lat.coerceIn(-85.0, 85.0)))) / PI) / 2.0 * n
    val cx = floor(px).toInt()
    val cy = floor(py).toInt()

    val grid = Bitmap.createBitmap(256 * 3, 256 * 3, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(grid)
    var anyTile = false
    var wanted = 0
    var drawn = 0
    for (dx in -1..1) for (dy in -1..1) {
        // The double modulo wraps negative columns too, so with cx = 0 and dx = −1 this gives n −
        // 1 rather than −1.
        val x = ((cx + dx) % n + n) % n // wrap longitude
        val y = cy + dy
        // Rows beyond the poles do not exist, so that grid cell stays transparent.
        if (y !in 0 until n) continue
        wanted++
        val req = Request.Builder()
            .url("$TILE_BASE/$zoom/$x/$y.png")
            .header("User-Agent", "LeonCommunity/1.0 (Android; +https://app-maker.example/community)")
            .build()
        try {
            tileClient.newCall(req).execute().use { resp ->
                val bytes = if (resp.isSuccessful) resp.body?.bytes() else null
                if (bytes != null) {
                    val t = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (t != null) {
                        canvas.drawBitmap(t, ((dx + 1) * 256).toFloat(), ((dy + 1) * 256).toFloat(), null)
                        anyTile = true
                        drawn++
                    }
                }
            }
        } catch (_: Exception) {}
    }
    // Returning null here writes nothing to disk or memory, so a later call fetches again.
    if (!anyTile) return null

    // crop to 520×300 around the requested point, kept inside the 3×3 grid
    val cw = 520; val ch = 300
    // The centre tile sits at offset 256 in the grid, so the point lies 256 plus its fraction of a
    // tile in. For example, 0.5 gives 384, and 384 − 260 = 124. The clamp to 0..248 keeps the crop
    // inside the 768px grid.
    val cx0 = ((256.0 + (px - cx) * 256.0).toInt() - cw / 2).coerceIn(0, 256 * 3 - cw)
    val cy0 = ((256.0 + (py - cy) * 256.0).toInt() - ch / 2).coerceIn(0, 256 * 3 - ch)
    val out = Bitmap.createBitmap(grid, cx0, cy0, cw, ch)
    grid.recycle()
    return out to (drawn == wanted)
}
