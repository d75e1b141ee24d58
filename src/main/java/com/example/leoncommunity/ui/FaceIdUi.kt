/*
 * Renders three Compose overlays from FaceId's nullable state: a terminal-style loading screen
 * while loadingSince is set, a face box with keypoints from a flat points array, and a live stats
 * panel. Each composable returns early and draws nothing while its field is null. The loading
 * screen owns a tick counter that a coroutine bumps every 70 ms. The tick scrolls the code rain,
 * turns the spinner and, because it is read during composition, recomposes the panel so the
 * elapsed time is refreshed.
 */
package com.example.leoncommunity.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.media.FaceId
import kotlinx.coroutines.delay
import kotlin.random.Random

/** 终端风格加载动画：全屏代码雨 + 加载日志面板。loadingSince 为空时不显示。 */
@Composable
fun FaceIdLoading(modifier: Modifier) {
    val loadingSince = FaceId.loadingSince ?: return
    // 循环计数器：驱动旋转 spinner 与代码雨
    val tick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // Keyed on loadingSince, so a new loading start restarts the loop. The loop is cancelled when
    // loadingSince turns null, because the early return drops this effect.
    androidx.compose.runtime.LaunchedEffect(loadingSince) {
        while (true) {
            delay(70)
            tick.intValue += 1
        }
    }
    val green = Color(0xFF34D399)
    // Uses elapsedRealtime, so loadingSince must come from the same clock.
    val elapsed = android.os.SystemClock.elapsedRealtime() - loadingSince
    // 真实耗时（ms）

    Box(modifier.background(Color(0xFF020B07)), contentAlignment = Alignment.Center) {
        // 绿色代码雨（matrix）——铺满全屏
        Canvas(Modifier.fillMaxSize()) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = 11.sp.toPx()
            paint.typeface = Typeface.MONOSPACE
            paint.textAlign = Paint.Align.CENTER
            val chars = "01ABCDEF0123456789#\$%&*+=<>/\\|{}[]@?!ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉ"
            val cols = 14.dp.toPx()
            val rowH = 14.dp.toPx()
            // A fixed seed makes every frame draw the same per-column speed and start offset, so
            // columns keep their place and only the tick moves them.
            val r = Random(7)
            val tail = 8
            var cx = cols / 2
            // 每列 8 行短尾绿雨，首字符更亮
            while (cx < size.width) {
                // 每列速度抖动 0.6-1.6 + 随机起始偏移
                val speed = 0.6f + r.nextFloat()
                // With speed 1.0, each tick moves the head 0.35 rows; at about 14 ticks per second
                // that is roughly 5 rows per second.
                val headRaw = r.nextFloat() * size.height +
                    (tick.intValue * rowH * 0.35f * speed)
                // The wrap length adds the tail's height, so the whole tail leaves the bottom
                // before the head reappears at the top.
                val wrap = size.height + tail * rowH
                val head = headRaw % wrap
                for (k in 0 until tail) {
                    val y = head - k * rowH
                    // Glyphs above or below the canvas are skipped, not clipped.
                    if (y < 0f || y > size.height) continue
                    // For example, k=0 gives 0.9, k=1 gives (1-1/8)*0.45≈0.39, and k=7 gives about
                    // 0.056.
                    paint.color = green.copy(
                        alpha = if (k == 0) 0.9f else (1f - k / tail.toFloat()) * 0.45f
                    ).toArgb()
                    // The column index varies the glyph across columns and k*7 varies it along the
                    // tail. tick/3 swaps glyphs every three ticks. All terms are non-negative, so
                    // the modulo stays in range.
                    val ci = ((cx / cols).toInt() + k * 7 + tick.intValue / 3) % chars.length
                    drawContext.canvas.nativeCanvas
                        .drawText(chars[ci].toString(), cx, y, paint)
                }
                cx += cols
            }
        }
        // 终端面板：十帧循环 spinner + 真实加载耗时
        val spins = "⠋⠙⠹⠸⠼⠴⠦⠧⠇⠏"
        // Advances one of the ten spinner frames per tick.
        val spin = spins[tick.intValue % spins.length].toString()
        Column(
            Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xCC020B07))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            loadingLine("> face_net.load()", green)
            loadingLine("  det320    $spin")
            loadingLine("  106pts    $spin")
            // For example, 2340 ms elapsed shows as "gpu  2.3s".
            loadingLine("  gpu  %.1fs".format(elapsed / 1000f), Color(0xFF7D8A86))
        }
    }
}

@Composable
private fun loadingLine(text: String, color: Color = Color(0xFFD1FFEA)) {
    Text(
        text, color = color, fontSize = 11.sp,
        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
    )
}

/** 人脸框 + 106 关键点 + 5 个特征点标记。points 为空时不绘制。 */
@Composable
fun FaceIdDots(modifier: Modifier) {
    // Indices 0–3 hold the box corners, 4–13 the five landmarks and 14–225 the 106 keypoints, so
    // the array needs at least 226 values.
    val pts = FaceId.points ?: return
    Canvas(modifier) {
        // Taking the minimum of each coordinate pair lets the corners arrive in either order.
        val x1 = minOf(pts[0], pts[2]); val y1 = minOf(pts[1], pts[3])
        drawRect(
            Color(0xFF22C55E), Offset(x1, y1),
            Size(kotlin.math.abs(pts[2] - pts[0]), kotlin.math.abs(pts[3] - pts[1])),
            style = Stroke(width = 2.dp.toPx())
        )
        val dot = 1.6f.dp.toPx()
        val lmDot = 3.5f.dp.toPx()
        for (i in 0 until 106) {
            drawCircle(Color(0xFFFACC15), dot, Offset(pts[14 + i * 2], pts[15 + i * 2]))
        }
        for (i in 0 until 5) {
            drawCircle(Color(0xFFEF4444), lmDot, Offset(pts[4 + i * 2], pts[5 + i * 2]))
        }
    }
}

/** 实时测试面板。 */
@Composable
fun FaceIdStats(modifier: Modifier) {
    val st = FaceId.stats ?: return
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xCC000000))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        statsLine("Face ID test · ${st.device}", Color(0xFF5EEAD4))
        statsLine("detect %.0f ms · print %.0f ms · 106 pts %.0f ms".format(
            st.msDetect, st.msPrint, st.msPoints))
        // The score is shown only when at least one face was found.
        val faceLine = if (st.faces > 0) "faces ${st.faces} · score %.2f".format(st.score)
        else "no face"
        statsLine("%.1f fps · %s".format(st.fps, faceLine))
        st.similarity?.let { sim ->
            val min = st.minSimilarity ?: sim
            statsLine(
                "similarity to 1st: %.3f (min %.3f)".format(sim, min),
                if (sim > 0.4f) Color(0xFF22C55E) else Color(0xFFEF4444)
            )
        }
    }
}

@Composable
private fun statsLine(text: String, color: Color = Color.White) {
    Text(
        text, color = color, fontSize = 12.sp,
        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
    )
}
