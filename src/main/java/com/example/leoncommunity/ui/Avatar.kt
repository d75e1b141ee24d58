/*
 * Shows a user avatar from an image file kept by AvatarStore, or a monogram of initials on a color
 * parsed from hex when there is no URL or no bitmap yet. Avatar first uses any bitmap already in
 * AvatarStore.memory. A LaunchedEffect then decodes the disk file, asks AvatarStore.ensure on the
 * IO dispatcher whether the file changed, and decodes again if it did. Decoded bitmaps go into the
 * shared memory cache under a key built from the URL and a size bucket.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.ui.theme.emeraldInk
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the stored file only when it exists and is non-empty, so a zero-length file gives null.
 */
fun cachedAvatarFile(ctx: Context, url: String): File? {
    val f = AvatarStore.file(ctx, url)
    return if (f.exists() && f.length() > 0) f else null
}

@Composable
fun Avatar(
    name: String,
    initials: String,
    colorHex: String,
    url: String?,
    size: Dp,
    shape: Shape = CircleShape,
) {
    val bg = remember(colorHex) { parseHex(colorHex) }
    if (url == null) { Monogram(initials, bg, size, shape); return }

    val ctx = LocalContext.current.applicationContext
    val density = LocalDensity.current
    // There are two decode buckets: 40.dp at density 3 is 120 px, which gives 256, while 100.dp at
    // density 3 is 300 px, which gives 1280.
    val maxPx = with(density) { if (size.roundToPx() <= 256) 256 else 1280 }
    // The bucket is part of the key, so small and large decodes of one URL are cached and
    // remembered apart.
    val key = "${url}|${maxPx}"
    val bitmap = remember(key) { mutableStateOf(AvatarStore.memory.get(key)) }

    LaunchedEffect(key) {
        if (bitmap.value == null) loadAvatar(ctx, url, key, maxPx, bitmap)
        // Make sure the stored file is current; reload if it changed or
        // nothing has been loaded yet.
        val updated = withContext(Dispatchers.IO) { AvatarStore.ensure(ctx, url) }
        // The second load runs when ensure reports a change, or when the first load found no file
        // to decode.
        if (updated || bitmap.value == null) loadAvatar(ctx, url, key, maxPx, bitmap)
    }

    val bmp = bitmap.value
    if (bmp != null) {
        Image(
            painter = BitmapPainter(bmp),
            contentDescription = null,
            modifier = Modifier.size(size).clip(shape),
            contentScale = ContentScale.Crop,
        )
    } else {
        Monogram(initials, bg, size, shape)
    }
}

/** Decodes the on-disk avatar for the URL and caches it in memory. */
private suspend fun loadAvatar(
    ctx: Context, url: String, key: String, maxPx: Int,
    state: MutableState<androidx.compose.ui.graphics.ImageBitmap?>,
) {
    val file = AvatarStore.file(ctx, url)
    val bmp = withContext(Dispatchers.IO) {
        if (file.exists()) AvatarStore.decode(file, maxPx) else null
    } ?: return
    AvatarStore.memory.put(key, bmp)
    // Setting the state recomposes Avatar, which replaces the monogram with the image.
    state.value = bmp
}

@Composable
private fun Monogram(initials: String, bg: Color, size: Dp, shape: Shape) {
    Box(Modifier.size(size).clip(shape).background(bg), contentAlignment = Alignment.Center) {
        // Text size is 0.38 of the size value read as sp, so a 48.dp avatar gets about 18.2sp.
        Text(
            initials,
            color = emeraldInk,
            fontSize = (0.38f * size.value).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Any string that parseColor rejects falls back to one fixed color rather than throwing.
 */
private fun parseHex(hex: String): Color =
    try { Color(AndroidColor.parseColor(hex)) } catch (e: Exception) { Color(0xFF10B981) }
