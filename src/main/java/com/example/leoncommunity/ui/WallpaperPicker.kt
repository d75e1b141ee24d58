package com.example.leoncommunity.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.gridLine
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.launch

/**
 * Picks the wallpaper of the chat with [chatId] (its own, or the same as all chats), or of all
 * chats when [chatId] is null: a built-in style or a photo from the gallery.
 */
@Composable
fun WallpaperPicker(chatId: Long?, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    remember { Wallpapers.load(ctx) }
    // For a chat, what it picked itself ("" while it shows the one of all chats).
    val current = if (chatId == null) Wallpapers.global() else Wallpapers.own(chatId).orEmpty()
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { importAndSavePhoto(ctx, chatId, uri) }
    }
    BackHandler(onBack = onDismiss)
    Column(Modifier.fillMaxSize().background(bg)) {
        TopBarCard("Chat wallpaper", onDismiss, if (chatId == null) "All chats" else "This chat")
        LazyVerticalGrid(
            GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
            content = WallpaperGridContent(chatId, current, ctx, pickPhoto),
        )
    }
}

/** A choice of the picker: a preview of it, its name and a line on how it looks. */
@Composable
fun Tile(name: String, tagline: String, selected: Boolean, onSelect: () -> Unit, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.clip(shape).background(surface).border(if (selected) 2.dp else 1.dp, if (selected) emerald else borderDim, shape)
            .clickable(onClick = onSelect).padding(8.dp),
    ) {
        Box(Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(10.dp)).background(bg)) {
            content()
            if (selected) Icon(Icons.Filled.CheckCircle, "Selected", Modifier.align(Alignment.TopEnd).padding(6.dp), tint = emerald)
        }
        Text(name, Modifier.padding(top = 6.dp), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(tagline, color = textMuted, fontSize = 11.sp)
    }
}

/** For one chat: the choice to show the wallpaper of all chats (chosen while it has none of its own). */
@Composable
fun peerHeader(current: String, ctx: Context, peer: Long) {
    val global = Wallpapers.global()
    Tile(
        "Same as all chats", Wallpapers.STYLES.firstOrNull { it.id == global }?.name ?: "Your photo",
        selected = current.isEmpty(), onSelect = { Wallpapers.set(ctx, peer, null) },
    ) { WallpaperArt(global) }
}

fun styleKey(style: WallpaperStyle): Any = style.id

fun selectStyle(ctx: Context, peer: Long?, style: WallpaperStyle): () -> Unit = { Wallpapers.set(ctx, peer, style.id) }

fun styleContent(style: WallpaperStyle): @Composable () -> Unit = { WallpaperArt(style.id) }

/** The choice of a photo from the gallery (chosen while one is the wallpaper). */
@Composable
fun pickPhotoButton(current: String, pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    val photo = current.startsWith("photo:")
    Tile(
        "Your photo", "from the gallery", selected = photo,
        onSelect = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
    ) {
        if (photo) WallpaperArt(current)
        else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.AddPhotoAlternate, null, Modifier.size(36.dp), tint = emerald)
        }
    }
}

/** What the chat with [peer] shows behind its messages: its own wallpaper, else the one of all chats. */
@Composable
fun ChatWallpaper(peer: Long?) {
    val ctx = LocalContext.current
    remember { Wallpapers.load(ctx) }
    val id = Wallpapers.forChat(peer)
    Box(Modifier.fillMaxSize().testTag("wallpaper:$id")) { WallpaperArt(id) }
}

/** A wallpaper drawn to fill its box: an imported photo, or a style drawn in the theme's colours. */
@Composable
private fun WallpaperArt(id: String) {
    if (id.startsWith("photo:")) {
        val ctx = LocalContext.current
        val bmp = remember(id) { BitmapFactory.decodeFile(File(Wallpapers.dir(ctx), id.removePrefix("photo:")).path)?.asImageBitmap() }
        if (bmp != null) Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        return
    }
    val line = gridLine
    val hot = emerald
    Canvas(Modifier.fillMaxSize()) { drawStyle(id, line, hot) }
}

private fun DrawScope.drawStyle(id: String, line: Color, hot: Color) {
    val w = size.width
    val h = size.height
    val r = Random(id.hashCode())
    val stroke = 1.dp.toPx()
    val paint = Paint().apply { isAntiAlias = true; typeface = Typeface.MONOSPACE; textSize = 12.dp.toPx() }
    fun text(s: String, x: Float, y: Float, c: Color) { paint.color = c.toArgb(); drawContext.canvas.nativeCanvas.drawText(s, x, y, paint) }
    when (id) {
        "terminal" -> {
            val step = 28.dp.toPx()
            var x = 0f
            while (x < w) { drawLine(line, Offset(x, 0f), Offset(x, h), stroke); x += step }
            var y = 0f
            while (y < h) { drawLine(line, Offset(0f, y), Offset(w, y), stroke); y += step }
            repeat(40) { text("<>/{}#\$_;01".random(r).toString(), r.nextFloat() * w, r.nextFloat() * h, hot.copy(alpha = 0.3f)) }
        }
        "matrix" -> {
            val step = 16.dp.toPx()
            var x = 0f
            while (x < w) {
                val top = r.nextFloat() * h
                val n = 4 + r.nextInt(14)
                for (i in 0 until n) text(('0' + r.nextInt(10)).toString(), x, top + i * step, hot.copy(alpha = 0.45f * (i + 1) / n))
                x += step
            }
        }
        "circuit" -> repeat(30) {
            val a = Offset(r.nextFloat() * w, r.nextFloat() * h)
            val b = Offset(a.x + (r.nextFloat() - 0.5f) * w / 2, a.y)
            val c = Offset(b.x, b.y + (r.nextFloat() - 0.5f) * h / 3)
            drawLine(line, a, b, stroke * 1.5f)
            drawLine(line, b, c, stroke * 1.5f)
            drawCircle(hot.copy(alpha = 0.35f), 3.dp.toPx(), c)
        }
        "hex" -> {
            val s = 18.dp.toPx()
            val dx = sqrt(3f) * s
            var row = 0
            var y = 0f
            while (y < h + s) {
                var x = if (row % 2 == 0) 0f else dx / 2
                while (x < w + dx) {
                    val p = Path()
                    for (k in 0..5) {
                        val a = Math.toRadians(60.0 * k + 30).toFloat()
                        if (k == 0) p.moveTo(x + s * cos(a), y + s * sin(a)) else p.lineTo(x + s * cos(a), y + s * sin(a))
                    }
                    p.close()
                    if (r.nextInt(12) == 0) drawPath(p, hot.copy(alpha = 0.18f))
                    drawPath(p, line, style = Stroke(stroke))
                    x += dx
                }
                y += s * 1.5f
                row++
            }
        }
        "radar" -> {
            val c = Offset(w / 2, h / 2)
            val step = minOf(w, h) / 10
            for (i in 1..7) drawCircle(line, step * i, c, style = Stroke(stroke))
            drawLine(line, Offset(0f, c.y), Offset(w, c.y), stroke)
            drawLine(line, Offset(c.x, 0f), Offset(c.x, h), stroke)
            drawArc(hot.copy(alpha = 0.18f), -90f, 60f, true, Offset(c.x - step * 7, c.y - step * 7), Size(step * 14, step * 14))
            repeat(6) { drawCircle(hot.copy(alpha = 0.5f), 3.dp.toPx(), Offset(r.nextFloat() * w, r.nextFloat() * h)) }
        }
        "synth" -> {
            val horizon = h * 0.55f
            drawCircle(hot.copy(alpha = 0.25f), w * 0.28f, Offset(w / 2, horizon))
            for (i in 0..12) {
                val t = i / 12f
                drawLine(line, Offset(0f, horizon + (h - horizon) * t * t), Offset(w, horizon + (h - horizon) * t * t), stroke)
            }
            for (i in -10..10) drawLine(line, Offset(w / 2, horizon), Offset(w / 2 + i * w / 6, h), stroke)
        }
        "binary" -> {
            val step = 18.dp.toPx()
            var y = step
            var row = 0
            while (y < h) {
                val shift = sin(row * 0.6f) * step * 2
                var x = shift - step * 2
                while (x < w) { text(if (r.nextBoolean()) "1" else "0", x, y, hot.copy(alpha = 0.22f)); x += step * 0.8f }
                y += step
                row++
            }
        }
        "darknet" -> {
            val nodes = List(24) { Offset(r.nextFloat() * w, r.nextFloat() * h) }
            val near = 160.dp.toPx()
            for (a in nodes) for (b in nodes) if (a.x < b.x && (a - b).getDistance() < near) drawLine(line, a, b, stroke)
            for (n in nodes) drawCircle(hot.copy(alpha = 0.4f), 3.dp.toPx(), n)
        }
    }
}
