/*
 * Converts a Compose ImageVector into a platform Drawable by walking its node tree once,
 * depth-first, at construction and keeping each path node as an android.graphics.Path with its
 * fill rule. One Paint holds the color, alpha and color filter shared by every path. Each draw
 * maps the viewport onto the current bounds and fills the stored paths in tree order.
 */
package com.example.leoncommunity.media

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorNode
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.graphics.vector.toPath

/**
 * Renders an [ImageVector] as a recolorable [Drawable].
 *
 * The paths are flattened once at construction; drawing applies the icon's
 * viewport scale and fills with the supplied color and alpha. Only path nodes
 * are drawn (groups are traversed).
 */
class VectorIcon(
    private val vector: ImageVector,
    color: Int,
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    /**
     * Later paths in the list paint over earlier ones, so the stacking follows node order.
     */
    private val paths: List<Path> = mutableListOf<Path>().also { out ->
        fun collect(node: VectorNode) {
            when (node) {
                is VectorGroup -> node.forEach { collect(it) }
                is VectorPath -> {
                    val p = node.pathData.toPath()
                    // Only Android-backed Compose paths expose internalPath, so any other path
                    // type makes construction throw.
                    val a = p as? AndroidPath ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
                    val internal = a.internalPath
                    internal.fillType = if (node.pathFillType == PathFillType.EvenOdd)
                        Path.FillType.EVEN_ODD else Path.FillType.WINDING
                    out += internal
                }
            }
        }
        collect(vector.root)
    }

    /**
     * Invalidates so the host redraws with the new color.
     */
    fun setColor(color: Int) { paint.color = color; invalidateSelf() }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        // Example: a 24x24 viewport in 48x48 bounds scales by 2 on each axis, while unequal ratios
        // stretch the icon.
        canvas.scale(b.width() / vector.viewportWidth, b.height() / vector.viewportHeight)
        for (p in paths) canvas.drawPath(p, paint)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
