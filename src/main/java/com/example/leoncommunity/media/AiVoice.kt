/*
 * Swaps a clip's voice for a synthetic speaker chosen by a seed, using two ONNX Runtime sessions
 * and vectors from voice_bank.json. load opens both sessions once and reads the vector lists.
 * pseudoSpeaker mixes those vectors into a 256-value target. revoice resamples to RATE, embeds the
 * source speaker from a whole-clip magnitude spectrogram, converts overlapping 15-second chunks,
 * crossfades them and resamples back. Sessions and vectors are shared object state; revoice calls
 * load first and reads them afterwards.
 */
package com.example.leoncommunity.media

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.system.Os
import java.io.File
import java.nio.FloatBuffer
import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * 音色转换（两个 ONNX 模型 + 一个音色库 JSON）——纯 ONNX Runtime 推理。
 * ① embed 由输入语音的 513 维 STFT 线性谱嵌出 256 维说话人向量；② convert 在线性谱上把源音色换成目标音色。
 * 无参考的“零样本”用内置的男/女音色库由种子合成目标向量（同一种子 = 同一个声音）。
 */
object AiVoice {

    /**
     * Both models run at this sample rate; revoice resamples input to it and back to the caller's
     * rate.
     */
    const val RATE = 22050
    /**
     * A 1024-point FFT yields 1024/2+1 = 513 non-negative bins, which is why every spectrogram
     * tensor has 513 rows.
     */
    private const val NFFT = 1024
    private const val HOP = 256

    fun dir(ctx: Context): File = AiModel.dir(ctx)

    /** 换声（ONNX Runtime）只在 64 位进程上启用。 */
    fun supported(): Boolean = android.os.Process.is64Bit()
    /**
     * Needs both a 64-bit process and AiModel reporting the model files ready.
     */
    fun available(ctx: Context): Boolean = supported() && AiModel.ready(ctx)

    /**
     * Filled by load and cleared by unload; a non-null convert is what marks the sessions as
     * loaded.
     */
    private var env: OrtEnvironment? = null
    private var embed: OrtSession? = null
    private var convert: OrtSession? = null
    private var female: List<FloatArray> = emptyList()
    private var male: FloatArray = floatArrayOf()
    private var dirs: List<FloatArray> = emptyList()

    /** 释放两个 ONNX 会话；下次换声会重新加载。 */
    @Synchronized
    fun unload() {
        runCatching { convert?.close() }
        runCatching { embed?.close() }
        convert = null; embed = null
        // env 是单例，不在这里关闭。
    }

    @Synchronized
    private fun load(ctx: Context) {
        // Only convert is checked, and unload clears convert and embed together, so a second call
        // does nothing until unload runs.
        if (convert != null) return
        val d = dir(ctx)
        // 关闭 ONNX Runtime 的遥测。
        runCatching { Os.setenv("ORT_DISABLE_TELEMETRY", "1", true) }
        val e = OrtEnvironment.getEnvironment().apply { runCatching { setTelemetry(false) } }
        val j = JSONObject(File(d, "voice_bank.json").readText())
        female = loadVecs(j, "female")
        male = loadVecs(j, "male")[0]
        dirs = loadVecs(j, "dirs")
        // Reuses an embed session that is still open; only convert is always created anew here.
        embed = embed ?: loadOpts().use { e.createSession(File(d, "ov_embed.onnx").absolutePath, it) }
        env = e
        convert = loadOpts().use { e.createSession(File(d, "ov_convert.onnx").absolutePath, it) }
    }

    // 按手机核数设推理线程数：核少的低端机保守用少线程，多核多用一点（2..6）。
    private fun loadOpts(): OrtSession.SessionOptions = OrtSession.SessionOptions().apply {
        // Example: 8 cores give 6 threads, 1 core gives 2.
        setIntraOpNumThreads(Runtime.getRuntime().availableProcessors().coerceIn(2, 6))
        setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT)
    }

    private fun loadVecs(j: JSONObject, key: String): List<FloatArray> {
        val arr = j.getJSONArray(key)
        // Each entry is itself a JSON array of numbers, read as doubles and narrowed to Float.
        return List(arr.length()) { i -> val a = arr.getJSONArray(i); FloatArray(a.length()) { k -> a.getDouble(k).toFloat() } }
    }

    /** 由种子合成一个“零样本”目标音色。男：基准向量加随机方向组合；女：狄利克雷式凸组合并重缩放。 */
    private fun pseudoSpeaker(woman: Boolean, seed: Long): FloatArray {
        val rnd = Random(seed)
        val out: FloatArray
        if (woman) {
            // -ln of a uniform draw is exponentially distributed, and raising it to 1.6 makes the
            // weights more uneven; clamping to 1e-9 keeps ln finite when the draw is 0.
            val w = DoubleArray(female.size) { rnd.nextDouble().coerceAtLeast(1e-9).let { -ln(it) }.pow(1.6) }
            val s = w.sum()
            out = FloatArray(female[0].size) { d -> var acc = 0.0; for (i in female.indices) acc += (w[i] / s) * female[i][d]; acc.toFloat() }
            val target = female.map { v -> v.norm() }.average()
            // The mix is rescaled so its length equals the mean length of the female vectors.
            out.scale(target.toFloat() / out.norm())
        } else {
            val a = DoubleArray(dirs.size) { rnd.nextGaussian() * 0.8 }
            out = FloatArray(male.size) { d -> var acc = male[d].toDouble(); for (i in dirs.indices) acc += a[i] * dirs[i][d] / sqrt(dirs.size.toDouble()); acc.toFloat() }
            // The result is rescaled to the base vector's length, so the seed changes direction
            // only.
            out.scale(male.norm() / out.norm())
        }
        return out
    }

    /**
     * Euclidean length, with the sum of squares kept in Double.
     */
    private fun FloatArray.norm(): Float { var s = 0.0; for (x in this) s += (x * x).toDouble(); return sqrt(s).toFloat() }
    private fun FloatArray.scale(k: Float) { for (i in indices) this[i] *= k }

    /**
     * 把一段语音换成确定性的第三方音色；[onProgress] 0..1 按段回报。
     * 推理出错直接抛出，不返回空。
     */
    fun revoice(
        ctx: Context, x: FloatArray, rate: Int, woman: Boolean, seed: Long,
        onProgress: ((Float) -> Unit)? = null,
    ): FloatArray {
        load(ctx)
        val tgt = pseudoSpeaker(woman, seed)
        val xr = resample(x, rate, RATE)
        val e = env!!; val em = embed!!

        // ① 源音色向量
        val gSrc = run1(em, e, mapOf("spec" to spectrogram(xr, 0, xr.size)), 256)

        // ② 分段换声 + 重叠淡入淡出
        val seg = 15 * RATE; val fade = RATE / 2
        // Example at 40 s (882000 samples): chunks start at 0, 319725 and 639450, each overlapping
        // the previous one by fade = 11025 samples.
        val out = FloatArray(xr.size)
        var start = 0
        while (start < xr.size) {
            val end = min(xr.size, start + seg)
            val converted = runConvert(e, spectrogram(xr, start, end), gSrc, tgt)
            for (i in converted.indices) {
                // Model output beyond the clip length is dropped.
                val p = start + i; if (p >= out.size) break
                // Later chunks ramp linearly from 0 to nearly 1 across the overlap, blending into
                // the previous chunk's tail; the first chunk is written at full weight.
                val w = if (start > 0 && i < fade) (i.toFloat() / fade) else 1f
                out[p] = out[p] * (1f - w) + converted[i] * w
            }
            onProgress?.invoke(end.toFloat() / xr.size) // 按段回报换声进度
            if (end == xr.size) break
            // Steps back by fade so the next chunk starts inside the current one.
            start = end - fade
        }
        return resample(out, RATE, rate)
    }

    /**
     * Uses only the first input entry and copies the first n floats of the first output.
     */
    private fun run1(s: OrtSession, e: OrtEnvironment, inputs: Map<String, Spec>, n: Int): FloatArray {
        val sp = inputs.values.first()
        return OnnxTensor.createTensor(e, FloatBuffer.wrap(sp.data), longArrayOf(1, 513, sp.frames.toLong())).use { t ->
            s.run(mapOf(inputs.keys.first() to t)).use { r ->
                val fb = (r[0] as OnnxTensor).floatBuffer
                FloatArray(n) { fb.get(it) }
            }
        }
    }

    /**
     * Spectrogram is shaped [1, 513, frames] and both speaker vectors [1, 256, 1]; the whole first
     * output is returned and revoice uses it as samples.
     */
    private fun runConvert(e: OrtEnvironment, sp: Spec, gSrc: FloatArray, gTgt: FloatArray): FloatArray {
        return OnnxTensor.createTensor(e, FloatBuffer.wrap(sp.data), longArrayOf(1, 513, sp.frames.toLong())).use { a ->
            OnnxTensor.createTensor(e, FloatBuffer.wrap(gSrc), longArrayOf(1, 256, 1)).use { b ->
                OnnxTensor.createTensor(e, FloatBuffer.wrap(gTgt), longArrayOf(1, 256, 1)).use { c ->
                    convert!!.run(mapOf("spec" to a, "g_src" to b, "g_tgt" to c)).use { r ->
                        val fb = (r[0] as OnnxTensor).floatBuffer
                        FloatArray(fb.remaining()) { fb.get(it) }
                    }
                }
            }
        }
    }

    // ── STFT / 重采样 ────────────────────────────
    // 越界按镜像反射取样。
    private fun sampleAt(y: FloatArray, i: Int): Float {
        // Reflects without repeating the edge: with size 10, index -3 reads 3 and index 11 reads
        // 7; coerceIn limits indices more than one length out.
        var idx = i; if (idx < 0) idx = -idx
        if (idx >= y.size) idx = 2 * (y.size - 1) - idx
        return y[idx.coerceIn(0, y.size - 1)]
    }

    /**
     * Bin-major layout: bin k of frame t sits at data[k * frames + t].
     */
    private class Spec(val data: FloatArray, val frames: Int)

    private fun spectrogram(y: FloatArray, start: Int, end: Int): Spec {
        val need = end - start
        /**
         * Example: 22050 samples give (22050 + 768 - 1024) / 256 + 1 = 86 frames; a very short
         * range still gets one frame.
         */
        val frames = max(1, (need + 3 * HOP - NFFT) / HOP + 1)
        /**
         * Periodic Hann window (divides by NFFT, not NFFT - 1).
         */
        val win = FloatArray(NFFT) { (0.5 - 0.5 * cos(2.0 * Math.PI * it / NFFT)).toFloat() }
        val stride = frames; val mag = FloatArray(513 * stride)
        val re = DoubleArray(NFFT); val im = DoubleArray(NFFT)
        for (t in 0 until frames) {
            // Shifts each frame back by 384 samples, so frame 0 starts before start and sampleAt
            // reflects the missing samples.
            val off = t * HOP - (NFFT - HOP) / 2
            for (i in 0 until NFFT) { re[i] = (sampleAt(y, start + off + i) * win[i]).toDouble(); im[i] = 0.0 }
            fft(re, im)
            // The 1e-6 floor keeps every magnitude above zero.
            for (k in 0 until 513) mag[k * stride + t] = sqrt(re[k] * re[k] + im[k] * im[k] + 1e-6).toFloat()
        }
        return Spec(mag, frames)
    }

    fun resample(x: FloatArray, from: Int, to: Int): FloatArray {
        // Equal rates return the input array itself.
        if (from == to) return x
        val ratio = to.toDouble() / from; val outLen = (x.size * ratio).toInt()
        // Cutoff is 94% of the lower Nyquist; example 44100 to 22050 gives ratio 0.5, cutoff 0.47,
        // halfWidth 34.
        val cutoff = 0.94 * min(1.0, ratio); val zeros = 16; val halfWidth = (zeros / cutoff).toInt()
        val out = FloatArray(outLen)
        for (i in 0 until outLen) {
            val center = i / ratio; val first = center.toInt() - halfWidth + 1; val last = center.toInt() + halfWidth
            var acc = 0.0; var wsum = 0.0
            for (n in first..last) {
                if (n < 0 || n >= x.size) continue
                val dx = center - n
                val xx = dx * cutoff
                val sv = if (abs(xx) < 1e-9) 1.0 else { val px = Math.PI * xx; sin(px) / px }
                // Raised-cosine taper over the kernel width, reaching zero just past halfWidth.
                val win = 0.5 + 0.5 * cos(Math.PI * dx / (halfWidth + 1))
                val w = sv * win; acc += x[n] * w; wsum += w
            }
            // Dividing by the weight sum keeps a constant signal at the same level, including near
            // the ends where taps fall outside x.
            out[i] = if (wsum != 0.0) (acc / wsum).toFloat() else 0f
        }
        return out
    }
}
