/*
 * Runs a six-class person segmentation model on a bitmap and uses the per-class probabilities
 * either to tint each class for a visual check or to recolour hair and treat beards. segment
 * shrinks the image to the model's square input, runs a lazily loaded shared interpreter and wraps
 * the output in Seg. map and restyle then sample Seg at each output pixel's normalised centre, so
 * they work on bitmaps of any size. The model file must sit in the app's external "videolab"
 * folder; unload closes the cached interpreter, and the next segment call reloads it.
 */
package com.example.leoncommunity.media

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import kotlin.math.min
import kotlin.math.pow
import org.tensorflow.lite.Interpreter

/**
 * Per-pixel recolouring using the selfie_multiclass segmentation model.
 *
 * Category indices:
 *   0 background, 1 hair, 2 body, 3 face, 4 clothes, 5 others
 */
object VideoLab {

    const val SEG = "selfie_multiclass_256x256.tflite"

    // Model input is 256x256 float32 NHWC in [0, 1].
    const val S = 256

    const val BG = 0
    const val HAIR = 1
    const val BODY = 2
    const val FACE = 3
    const val CLOTHES = 4
    const val OTHER = 5

    /**
     * Cached interpreter, read and written only inside the synchronized interpreter and unload.
     */
    private var seg: Interpreter? = null

    fun dir(ctx: Context): File = File(ctx.getExternalFilesDir(null), "videolab")
    fun available(ctx: Context) = File(dir(ctx), SEG).isFile

    @Synchronized
    private fun interpreter(ctx: Context): Interpreter {
        // The file is read only on the first call or after unload; readBytes throws if the model
        // file is absent.
        seg?.let { return it }
        val bytes = File(dir(ctx), SEG).readBytes()
        val modelBuffer = java.nio.ByteBuffer
            .allocateDirect(bytes.size)
            .order(java.nio.ByteOrder.nativeOrder())
            .put(bytes)
        // put leaves the position at the end, so rewind makes the interpreter read the model from
        // its first byte.
        modelBuffer.rewind()
        return Interpreter(modelBuffer, Interpreter.Options().setNumThreads(4)).also { seg = it }
    }

    /** Free the model. Call when the screen leaves composition. */
    @Synchronized
    fun unload() {
        seg?.close()
        seg = null
    }

    /** Per-class probability maps at model resolution (256x256, class innermost). */
    class Seg(val p: FloatArray) {
        /** Bilinearly sampled, so masks stay feathered when scaled up. */
        fun at(c: Int, x: Float, y: Float): Float {
            // Moves to pixel-centre space and clamps to the grid; x = 0.5 gives 127.5.
            val fx = (x * S - 0.5f).coerceIn(0f, S - 1f)
            val fy = (y * S - 0.5f).coerceIn(0f, S - 1f)
            val x0 = fx.toInt(); val y0 = fy.toInt()
            // For fx = 127.5: x0 = 127, x1 = 128, dx = 0.5. At the right edge x0 = x1 = 255, so
            // there is no overrun.
            val x1 = min(x0 + 1, S - 1); val y1 = min(y0 + 1, S - 1)
            val dx = fx - x0; val dy = fy - y0
            // Row-major pixel index with the six class values stored consecutively.
            fun s(xx: Int, yy: Int) = p[(yy * S + xx) * 6 + c]
            return (s(x0, y0) * (1 - dx) + s(x1, y0) * dx) * (1 - dy) +
                    (s(x0, y1) * (1 - dx) + s(x1, y1) * dx) * dy
        }
    }

    fun segment(ctx: Context, bmp: Bitmap): Seg {
        val small = Bitmap.createScaledBitmap(bmp, S, S, true)
        val px = IntArray(S * S)
        small.getPixels(px, 0, S, 0, 0, S, S)

        // NHWC float32 in [0,1]. allocateDirect is what TFLite wants.
        val input = java.nio.ByteBuffer
            .allocateDirect(4 * S * S * 3)
            .order(java.nio.ByteOrder.nativeOrder())
        for (i in px.indices) {
            // Takes R, G and B from the ARGB int and drops alpha, giving 12 bytes per pixel to
            // match the buffer size.
            input.putFloat(((px[i] shr 16) and 0xff) / 255f)
            input.putFloat(((px[i] shr 8) and 0xff) / 255f)
            input.putFloat((px[i] and 0xff) / 255f)
        }
        input.rewind()

        // H x W x 6 classes, NHWC so the class dim is innermost.
        val output = java.nio.ByteBuffer
            .allocateDirect(4 * 6 * S * S)
            .order(java.nio.ByteOrder.nativeOrder())
        interpreter(ctx).run(input, output)
        output.rewind()
        val buf = FloatArray(6 * S * S)
        // asFloatBuffer keeps the native order set on output, so the floats read back as the model
        // wrote them.
        output.asFloatBuffer().get(buf)
        return Seg(buf)
    }

    /**
     * Show what each class covers, so the wiring is verifiable by eye.
     */
    fun map(bmp: Bitmap, s: Seg): Bitmap {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val w = bmp.width; val h = bmp.height
        val palette = intArrayOf(0x000000, 0xEF4444, 0x14B8A6, 0x22C55E, 0x3B82F6, 0xEAB308)
        for (y in 0 until h) for (x in 0 until w) {
            val u = (x + 0.5f) / w; val v = (y + 0.5f) / h
            // Starting at 0 means a pixel with every probability at 0 stays background. Because
            // the test is strict, a tie keeps the lower class.
            var best = 0; var bestV = 0f
            for (c in 0..5) { val pv = s.at(c, u, v); if (pv > bestV) { bestV = pv; best = c } }
            val base = px[y * w + x]
            // Each channel is dimmed to 45%. Non-background pixels then take 40% of that plus 60%
            // palette; a white pixel under red gives 114.75 × 0.4 + 239 × 0.6 ≈ 189.
            val r = ((base shr 16) and 0xff) * 0.45f
            val g = ((base shr 8) and 0xff) * 0.45f
            val b = (base and 0xff) * 0.45f
            val out = if (best == BG) Triple(r, g, b) else run {
                val t = palette[best]
                Triple(r * 0.4f + ((t shr 16) and 0xff) * 0.6f,
                       g * 0.4f + ((t shr 8) and 0xff) * 0.6f,
                       b * 0.4f + (t and 0xff) * 0.6f)
            }
            px[y * w + x] = (0xff shl 24) or ((out.first.toInt() and 0xff) shl 16) or
                ((out.second.toInt() and 0xff) shl 8) or (out.third.toInt() and 0xff)
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Counts of recoloured hair and beard pixels, plus the detected face box. */
    class Stats(val hairPx: Int, val beardPx: Int, val faceBox: String)

    /**
     * Hair colour plus beard handling, driven by the face box and the cheek tone.
     */
    fun restyle(
        bmp: Bitmap,
        s: Seg,
        hair: HairColor,
        beard: Beard,
        stats: (Stats) -> Unit = {},
    ): Bitmap {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)

        // Face box from the face class.
        var x0 = w; var x1 = -1; var y0 = h; var y1 = -1
        // Checks every second pixel, so the bounding box of face probability above 0.5 has even
        // coordinates.
        for (y in 0 until h step 2) for (x in 0 until w step 2) {
            if (s.at(FACE, (x + 0.5f) / w, (y + 0.5f) / h) > 0.5f) {
                if (x < x0) x0 = x; if (x > x1) x1 = x
                if (y < y0) y0 = y; if (y > y1) y1 = y
            }
        }
        // The box must be strictly wider and taller than zero. The untouched sentinels (x0 = w, x1
        // = -1) also fail this test.
        val face = x1 > x0 && y1 > y0

        // Cheek tone: the median-lightness pixel from the middle band of the face.
        val cheeks = ArrayList<Int>()
        if (face) {
            // Takes the band from 35% to 55% of face height and 15% to 85% of its width; for y0 =
            // 100 and y1 = 300, rows 170 to 209 are scanned.
            val top = (y0 + 0.35f * (y1 - y0)).toInt()
            val bot = (y0 + 0.55f * (y1 - y0)).toInt()
            val lo = (x0 + 0.15f * (x1 - x0)).toInt()
            val hi = (x0 + 0.85f * (x1 - x0)).toInt()
            var yy = top; while (yy < bot) { var xx = lo; while (xx < hi) {
                // Uses a stricter 0.7 threshold so the sample stays inside the face.
                if (s.at(FACE, (xx + 0.5f) / w, (yy + 0.5f) / h) > 0.7f) cheeks += px[yy * w + xx]
                xx += 2 }; yy += 2 }
        }
        val sample = cheeks.sortedBy { lum(it) }
        // Upper median by lightness; with no samples the tone falls back to mid grey, lightness 0.5.
        val faceH = if (sample.isEmpty()) (0xff shl 24) or 0x808080 else sample[sample.size / 2]
        val faceL = if (sample.isEmpty()) 0.5f else lum(faceH)

        // Beard box: lower face down past the chin, slightly wider than the face.
        val bTop = y0 + (y1 - y0) * 0.55f
        // For y0 = 100 and y1 = 300 the box spans y 210 to 370, with 8% of face width added on
        // each side. Without a face these values come from the sentinels, but inBox excludes them.
        val bBot = y1 + (y1 - y0) * 0.35f
        val pad = (x1 - x0) * 0.08f
        val bLo = x0 - pad; val bHi = x1 + pad

        // Target colour and its luminance, computed once.
        val target = floatArrayOf(hair.r, hair.g, hair.b)
        // Uses the same weights as lum, applied to 0..1 components.
        val targetLum = 0.299f * hair.r + 0.587f * hair.g + 0.114f * hair.b

        // Beard pixels share the hair class, so classify by location instead.
        var beardPx = 0; var hairPx = 0
        for (y in 0 until h) for (x in 0 until w) {
            val u = (x + 0.5f) / w; val v = (y + 0.5f) / h
            val mHair = s.at(HAIR, u, v)
            val mFace = s.at(FACE, u, v)
            // Summing hair and face lets pixels labelled as either count as skin-side for the
            // beard test.
            val skin = mHair + mFace
            val inBox = face && beard != Beard.KEEP &&
                y > bTop && y < bBot && x > bLo && x < bHi && skin > 0.5f
            val bc = if (inBox) {
                // Measures darkness relative to the cheek tone. With faceL = 0.6, a pixel of
                // lightness 0.33 gives 1 and one at 0.6 gives 0. The result is scaled by a ramp
                // from skin = 0.5 (0) to 1.0 (1).
                val dark = ((faceL - lum(px[y * w + x])) / (0.45f * faceL)).coerceIn(0f, 1f)
                dark * ((skin - 0.5f) * 2f).coerceIn(0f, 1f)
            } else 0f
            when {
                // The beard branch takes priority over hair. beardPx counts the pixel even when
                // the chosen option leaves it unchanged.
                bc > 0.05f -> {
                    beardPx++
                    val p = px[y * w + x]
                    px[y * w + x] = when (beard) {
                        Beard.HAIR -> if (hair != HairColor.KEEP)
                            mix(p, tint(hair, targetLum, target, p), bc) else p
                        // Blends toward the cheek tone by at most 60%.
                        Beard.LIGHTER -> mix(p, faceH, bc * 0.6f)
                        // Rough fill with the cheek tone.
                        Beard.REMOVE -> mix(p, mix(faceH, p, 0.15f), bc)
                        else -> p
                    }
                }
                // The ramp runs from 0 at mHair 0.35 to 1 at 0.75. hairPx counts only pixels above
                // 0.55, even when the colour is KEEP.
                mHair > 0.35f -> {
                    val hc = ((mHair - 0.35f) / 0.4f).coerceIn(0f, 1f)
                    if (hc > 0 && hair != HairColor.KEEP) {
                        val p = px[y * w + x]
                        px[y * w + x] = mix(p, tint(hair, targetLum, target, p), hc)
                    }
                    if (hc > 0.5f) hairPx++
                }
            }
        }
        // Reports the face box as width×height at its top-left corner before returning the image.
        stats(Stats(hairPx, beardPx, if (face) "${x1 - x0}×${y1 - y0} at $x0,$y0" else "none"))
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun tint(hair: HairColor, targetLum: Float, target: FloatArray, p: Int): Int {
        val l0 = lum(p)
        // Pixel lightness raised to lift, divided by target luminance (floored at 0.05). For
        // BROWN, targetLum ≈ 0.443; l0 = 0.25 gives scale ≈ 0.354 / 0.443 ≈ 0.80, so red ≈ 0.6 ×
        // 0.80 × 255 ≈ 122. GREY adds a 0.22 floor and compresses the rest.
        val scale = (if (hair == HairColor.GREY) 0.22f +
            0.72f * l0.pow(hair.lift) else l0.pow(hair.lift)) / targetLum.coerceAtLeast(0.05f)
        return (0xff shl 24) or
            ((255f * (target[0] * scale).coerceIn(0f, 1f)).toInt() shl 16) or
            ((255f * (target[1] * scale).coerceIn(0f, 1f)).toInt() shl 8) or
            (255f * (target[2] * scale).coerceIn(0f, 1f)).toInt()
    }

    /**
     * lift below 1 brightens dark pixels and above 1 darkens them. KEEP's zero colour is never
     * tinted, because restyle checks for KEEP first.
     */
    enum class HairColor(val title: String, val r: Float, val g: Float, val b: Float, val lift: Float) {
        KEEP("Keep", 0f, 0f, 0f, 1f),
        BLONDE("Blonde", 0.95f, 0.80f, 0.55f, 0.45f),
        BROWN("Brown", 0.60f, 0.40f, 0.25f, 0.75f),
        RED("Red", 0.80f, 0.30f, 0.16f, 0.65f),
        GREY("Grey", 0.78f, 0.78f, 0.80f, 0.40f),
        BLACK("Black", 0.13f, 0.12f, 0.12f, 1.6f),
    }

    enum class Beard(val title: String) {
        KEEP("Keep"), HAIR("Hair's colour"), LIGHTER("Lighter"), REMOVE("Remove (rough)")
    }

    /**
     * Rec. 601 luma of an ARGB int, scaled to 0..1.
     */
    private fun lum(c: Int) =
        (0.299f * ((c shr 16) and 0xff) + 0.587f * ((c shr 8) and 0xff) + 0.114f * (c and 0xff)) / 255f

    /**
     * The output is always opaque, and each channel is truncated toward zero by toInt.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        // lerp each channel between two ARGB colours
        val inv = 1f - t
        return (0xff shl 24) or
            (((a shr 16 and 0xff) * inv + (b shr 16 and 0xff) * t).toInt() shl 16) or
            (((a shr 8 and 0xff) * inv + (b shr 8 and 0xff) * t).toInt() shl 8) or
            ((a and 0xff) * inv + (b and 0xff) * t).toInt()
    }

}
