/*
 * Screen for marking up a screenshot: drags are turned from view pixels into source-bitmap pixels
 * with toPic, collected in live while the finger moves, and committed as a Mark when the drag
 * ends. The Canvas previews only the in-flight stroke, mapping it back with toView, while
 * committed marks are shown by re-running bake on a background dispatcher whenever their count
 * changes. Done runs bake once more on a snapshot and passes the new bitmap to onDone. scale, ox
 * and oy are recomputed on each composition and shared by the gesture handler and the preview, so
 * both must agree with where ContentScale.Fit places the image. bake paints every mark onto a
 * mutable copy, and pixelates blur regions by scaling them down and back up.
 */
package com.example.leoncommunity.ui

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Ink palette offered under the tool row. */
private val InkColors = listOf(
    Color(0xFF34D399), Color(0xFFF43F5E), Color(0xFFFBBF24),
    Color(0xFF38BDF8), Color(0xFFFFFFFF), Color(0xFF111111),
)

/**
 * Accent for the title, the Done button, the selected tool and the outline of a blur preview.
 */
private val EdNeon = Color(0xFF34D399)
/**
 * Translucent dark fill behind the bottom tool panel.
 */
private val EdGlass = Color(0xEE040A08)

/**
 * Screenshot mark-up editor.
 *
 *   PEN / MARKER / BOX / ARROW — draw overlays.
 *   BLUR — drag a region; the area is pixelated.
 *
 *  • Cancel   — calls [onCancel]; [src] is never modified.
 *  • Undo     — remove the last mark.
 *  • Done     — bake the marks into a copy of [src] and hand it to [onDone].
 */
@Composable
fun ShotEditor(
    src: Bitmap,
    onCancel: () -> Unit,
    onDone: (Bitmap) -> Unit,
) {
    // Read by the gesture handler and the preview, and changed only by the tool picker.
    var tool by remember { mutableStateOf(Tool.PEN) }
    // Starts on the second palette entry. Committed marks keep the colour they were drawn with, so
    // changing it affects only new strokes.
    var color by remember { mutableStateOf(InkColors[1]) }
    // Committed marks in draw order. bake paints them in this order, so a later blur also
    // pixelates earlier ink inside its region, and Undo drops the newest one.
    val marks = remember { mutableStateListOf<Mark>() }

    // Points for the stroke currently being drawn, in source-bitmap pixels.
    var live by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Lets the Done bake run as a coroutine tied to this composition.
    val scope = rememberCoroutineScope()
    // Set by Done and never cleared here; it disables the Done button so a second tap cannot start
    // another bake.
    var saving by remember { mutableStateOf(false) }
    // Size of the drawing area.
    var box by remember { mutableStateOf(IntSize.Zero) }
    // Stroke unit in source pixels, relative to the bitmap width.
    val base = src.width / 120f

    // The bitmap handed to the Image. [src] is never mutated; this is rebuilt
    // off the main thread whenever the number of marks changes.
    var shown by remember { mutableStateOf(src.asImageBitmap()) }
    // Keyed on the count only: each add or undo changes it, which restarts the effect and cancels
    // a bake still running for the old list.
    LaunchedEffect(marks.size) {
        // Snapshot, so the background bake reads a plain list rather than the state list the UI
        // thread may change meanwhile.
        val list = marks.toList()
        // bake always starts from a fresh copy of src, so shown holds all committed marks drawn
        // from scratch rather than layered on the previous image.
        shown = withContext(Dispatchers.Default) { bake(src, list).asImageBitmap() }
    }
    // System back acts like the Cancel button.
    BackHandler(enabled = true, onBack = onCancel)

    // Where the source lands in [box] under ContentScale.Fit: scaled to fit and
    // centred, leaving the leftover as symmetric letterbox bands.
    val scale = if (box.width == 0) 1f
                else minOf(box.width / src.width.toFloat(), box.height / src.height.toFloat())
    // Example: a 1000x1600 box and a 1080x2400 source give scale = min(0.926, 0.667) = 0.667, so
    // the image fills 720x1600, ox = (1000 - 720) / 2 = 140 and oy = 0.
    val ox = (box.width - src.width * scale) / 2f
    val oy = (box.height - src.height * scale) / 2f

    // Stacks the top bar, a drawing area that takes all remaining height, and the tool panel.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xF2000000))
            // Eat taps so the board/overlay underneath can't be acted on
            // while the editor is open.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leaves src and marks as they are and only calls onCancel.
            EdButton(Icons.Filled.Close, "Cancel", onClick = onCancel)
            Text(
                "> MARK UP",
                Modifier.weight(1f).padding(start = 10.dp),
                color = EdNeon, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, letterSpacing = 1.5.sp,
            )
            // Disabled when there is nothing to undo. Removing a mark changes marks.size, which
            // re-bakes shown without it.
            EdButton(Icons.Filled.Undo, "Undo", enabled = marks.isNotEmpty()) {
                if (marks.isNotEmpty()) marks.removeAt(marks.lastIndex)
            }
            Spacer(Modifier.width(8.dp))
            // Done button; tapping it bakes the committed marks and hands the result on.
            Row(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(EdNeon)
                    .clickable(enabled = !saving) {
                        saving = true
                        // Snapshot taken on the main thread at tap time; marks drawn after the tap
                        // are not part of the result.
                        val list = marks.toList()
                        // The bake runs on Dispatchers.Default, then onDone is called on the
                        // scope's dispatcher with the new bitmap; src itself is left unchanged.
                        scope.launch { onDone(withContext(Dispatchers.Default) { bake(src, list) }) }
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = Color(0xFF04120C))
                Spacer(Modifier.width(4.dp))
                Text(
                    if (saving) "…" else "Done",
                    color = Color(0xFF04120C), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Drawing surface. Its measured size feeds scale, ox and oy. Those plain values are
        // captured by the gesture lambdas, so they are pointerInput keys and a change restarts the
        // detector with the current placement.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .onSizeChanged { box = it }
                .pointerInput(tool, color, scale, ox, oy) {
                    // onDragStart always runs before onDrag, so live holds at least one point
                    // whenever onDrag or onDragEnd reads it.
                    detectDragGestures(
                        onDragStart = { live = listOf(toPic(ox, scale, src, oy, it)) },
                        onDragEnd = {
                            val factor = when (tool) {
                                // Stroke width is base times this factor, in source pixels. For a
                                // 1080-wide source, base is 9, so the marker is 28.8 px, box and
                                // arrow 8.1 px, and pen 6.75 px.
                                Tool.MARKER -> 3.2f
                                Tool.BOX, Tool.ARROW -> 0.9f
                                else -> 0.75f
                            }
                            marks.add(Mark(tool, live, color, base * factor))
                            live = emptyList()
                        },
                        onDragCancel = { live = emptyList() },
                        onDrag = { ch, _ ->
                            val p = toPic(ox, scale, src, oy, ch.position)
                            live = when (tool) {
                                // Freehand keeps every point. The other tools keep only the start
                                // corner and the current point, so their list is never longer than
                                // two.
                                Tool.PEN, Tool.MARKER -> live + p
                                else -> listOf(live.first(), p)   // shapes: just the two corners
                            }
                        },
                    )
                },
        ) {
            // Shows shown, which lags briefly behind marks while a bake is running.
            Image(
                shown, "Screenshot", Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // The in-flight stroke is drawn live; committed marks are already
            // baked into [shown].
            Canvas(Modifier.fillMaxSize()) {
                // A single point can't form a line or rectangle, so there is nothing to preview
                // yet.
                if (live.size < 2) return@Canvas
                val color = color
                // Same factor table as onDragEnd, so the preview width matches the baked stroke
                // once it is scaled.
                val factor = when (tool) {
                    Tool.MARKER -> 3.2f
                    Tool.BOX, Tool.ARROW -> 0.9f
                    else -> 0.75f
                }
                // Example: 8.1 source px at scale 0.667 is about 5.4 view px.
                val w = base * factor * scale   // source px -> view px
                fun vp(p: Offset) = toView(scale, ox, oy, p)
                when (tool) {
                    Tool.PEN, Tool.MARKER -> {
                        val path = Path()
                        val first = vp(live[0]); path.moveTo(first.x, first.y)
                        for (p in live.drop(1)) { val q = vp(p); path.lineTo(q.x, q.y) }
                        drawPath(
                            path,
                            color = if (tool == Tool.MARKER) color.copy(alpha = 0.38f) else color,
                            style = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round),
                        )
                    }
                    // The blur preview is only a dark tint with a thin neon outline; the
                    // pixelation appears once the mark is baked.
                    Tool.BOX, Tool.BLUR -> {
                        val a = vp(live.first()); val b = vp(live.last())
                        // min and abs give the same rectangle whichever direction the drag went.
                        val tl = Offset(minOf(a.x, b.x), minOf(a.y, b.y))
                        val sz = Size(abs(b.x - a.x), abs(b.y - a.y))
                        if (tool == Tool.BOX) {
                            drawRect(color, tl, sz, style = Stroke(width = w))
                        } else {
                            drawRect(Color(0x66000000), tl, sz)
                            drawRect(EdNeon, tl, sz, style = Stroke(width = 2f))
                        }
                    }
                    Tool.ARROW -> {
                        val a = vp(live.first()); val b = vp(live.last())
                        drawLine(color, a, b, w, StrokeCap.Round)
                        // ang points from a to b. Each head stroke starts at b and runs back along
                        // the shaft, turned by ±0.5 rad (about 29°), with a length of 4.5 times w.
                        val ang = atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble()).toFloat()
                        val head = w * 4.5f
                        listOf(-0.5f, 0.5f).forEach { off ->
                            drawLine(
                                color, b,
                                Offset(
                                    b.x - cos(ang + off) * head,
                                    b.y - sin(ang + off) * head,
                                ),
                                w, StrokeCap.Round,
                            )
                        }
                    }
                }
            }
        }

        Column(
            Modifier
                .fillMaxWidth()
                .padding(10.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(EdGlass)
                .border(1.dp, EdNeon.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                .padding(10.dp),
        ) {
            // Tool picker: every tool, the selected one highlighted.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping a tool changes tool only and leaves marks alone.
                Tool.values().forEach { t ->
                    val on = t == tool
                    Column(
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (on) EdNeon.copy(alpha = 0.18f) else Color.Transparent)
                            .clickable { tool = t }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(t.icon, t.label, Modifier.size(22.dp),
                            tint = if (on) EdNeon else Color(0xFFB8C2BE))
                        Text(t.label, color = if (on) EdNeon else Color(0xFF7D8A86),
                            fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
            // The blur tool has no colour, so its palette row is swapped for a hint.
            if (tool != Tool.BLUR) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The selected swatch is found by equality with color and gets a thicker white
                    // border.
                    InkColors.forEach { c ->
                        val on = c == color
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(c)
                                .border(
                                    if (on) 3.dp else 1.dp,
                                    if (on) Color.White else Color(0x55_FFFFFF),
                                    CircleShape,
                                )
                                .clickable { color = c },
                        )
                    }
                }
            } else {
                // Shown instead of the palette while blur is selected.
                Spacer(Modifier.height(8.dp))
                Text(
                    "Drag over what to hide — names, numbers, messages.",
                    Modifier.align(Alignment.CenterHorizontally),
                    color = Color(0xFF7D8A86), fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Round icon button for the top bar; when disabled, clicks are ignored and the icon is dimmed.
 */
@Composable
private fun EdButton(
    icon: ImageVector, desc: String,
    enabled: Boolean = true, onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(38.dp).clip(CircleShape)
            .background(Color(0x22_FFFFFF))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, desc, Modifier.size(20.dp),
            tint = if (enabled) Color.White else Color(0x55_FFFFFF))
    }
}

/** View px -> source-bitmap px, clamped to the bitmap's bounds. */
internal fun toPic(ox: Float, scale: Float, src: Bitmap, oy: Float, p: Offset) = Offset(
    ((p.x - ox) / scale).coerceIn(0f, src.width.toFloat()),
    ((p.y - oy) / scale).coerceIn(0f, src.height.toFloat()),
)

/** Source-bitmap px -> view px. The inverse of [toPic], for painting the
 *  in-flight stroke over the Image. */
private fun toView(scale: Float, ox: Float, oy: Float, p: Offset) =
    Offset(p.x * scale + ox, p.y * scale + oy)

/**
 * Draws [marks], in order, onto a copy of [src], in the source bitmap's own pixel space.
 */
internal fun bake(src: Bitmap, marks: List<Mark>): Bitmap {
    // Mutable ARGB_8888 copy; all drawing goes to out, so src keeps its pixels.
    val out = src.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = android.graphics.Canvas(out)
    for (m in marks) {
        // A fresh paint for each mark, carrying that mark's colour and width.
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = m.color.toArgb()
            strokeWidth = m.width
            style = android.graphics.Paint.Style.STROKE
            strokeCap = android.graphics.Paint.Cap.ROUND
            strokeJoin = android.graphics.Paint.Join.ROUND
        }
        when (m.tool) {
            Tool.PEN, Tool.MARKER -> {
                // 0x61 is 97, and 97/255 ≈ 0.38. Set after color, it replaces the colour's own
                // alpha.
                if (m.tool == Tool.MARKER) paint.alpha = 0x61   // ~0.38 alpha, as in the live preview
                val path = android.graphics.Path().apply {
                    // Needs at least one point. Each committed mark gets one from onDragStart.
                    moveTo(m.points[0].x, m.points[0].y)
                    for (p in m.points.drop(1)) lineTo(p.x, p.y)
                }
                canvas.drawPath(path, paint)
            }
            Tool.ARROW -> {
                val a = m.points.first(); val b = m.points.last()
                canvas.drawLine(a.x, a.y, b.x, b.y, paint)
                // Arrow head: two strokes, 4.5x the stroke width long.
                val ang = atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble()).toFloat()
                // Same geometry as the live preview, but in source pixels.
                val head = m.width * 4.5f
                listOf(-0.5f, 0.5f).forEach {
                    canvas.drawLine(b.x, b.y,
                        b.x - cos(ang + it) * head,
                        b.y - sin(ang + it) * head, paint)
                }
            }
            Tool.BOX -> {
                val a = m.points.first(); val b = m.points.last()
                // Corners are normalised so the rectangle is valid for any drag direction.
                canvas.drawRect(minOf(a.x, b.x), minOf(a.y, b.y),
                    maxOf(a.x, b.x), maxOf(a.y, b.y), paint)
            }
            Tool.BLUR -> {
                val a = m.points.first(); val b = m.points.last()
                val r = Rect(
                    minOf(a.x, b.x).toInt(), minOf(a.y, b.y).toInt(),
                    maxOf(a.x, b.x).toInt(), maxOf(a.y, b.y).toInt(),
                )
                // Regions thinner than 2 px in either direction are skipped.
                if (r.width() < 2 || r.height() < 2) continue
                // Block size follows the bitmap width: 1080 wide gives 27 px, and widths below 320
                // use the floor of 8.
                val cell = (out.width / 40).coerceAtLeast(8)
                // Crops from out, not src, so marks drawn earlier inside the region are pixelated
                // too. The edges stay inside the bitmap because toPic clamps every point.
                val crop = Bitmap.createBitmap(out, r.left, r.top, r.width(), r.height())
                // Example: a 270x108 region with 27 px cells shrinks to 10x4, with filtering
                // blending each block into one pixel.
                val pix = Bitmap.createScaledBitmap(
                    crop, (r.width() / cell).coerceAtLeast(1),
                    (r.height() / cell).coerceAtLeast(1), true,
                )
                // Scale back up nearest-neighbour so the blocks stay hard-edged.
                canvas.drawBitmap(pix, null, r, android.graphics.Paint().apply { isFilterBitmap = false })
                // Frees the two temporary bitmaps; only out keeps the result.
                crop.recycle(); pix.recycle()
            }
        }
    }
    // A new bitmap for the caller, separate from src.
    return out
}
