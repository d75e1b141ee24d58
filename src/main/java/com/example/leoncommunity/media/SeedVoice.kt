package com.example.leoncommunity.media

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OnnxValue
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.system.Os
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.security.SecureRandom
import java.util.Random
import kotlin.math.sqrt

/**
 * On-device voice conversion powered by Seed-VC. The input recording is re-rendered in a
 * donor identity drawn from a precomputed voice bank (seedvc_bank.bin).
 *
 * Each bank entry carries the donor's mel, style vector and prompt condition as FP16; they are
 * dequantized to float here and fed to the DiT and HiFT vocoder ONNX graphs.
 *
 * Pipeline:
 *   input (rate) → 16 k high-passed → XLSR features → length regulator → DiT flow matching
 *   with classifier-free guidance → HiFT vocode (22050) → pitch shift toward donor → level match → rate
 */
object SeedVoice {
    const val OUT_RATE = 22050

    const val XLSR = "seedvc_xlsr_int8.onnx"
    const val LR = "seedvc_lr.onnx"
    const val DIT = "seedvc_dit.onnx"
    const val HIFT = "seedvc_hift.onnx"
    const val BANK = "seedvc_bank.bin"

    // Bank layout: "SVB1" + entry count LE32 + T LE32, then per entry: kind LE32 followed by
    // mel (80*T) | style (192) | prompt (T*384), all FP16.
    class Ref(val mel: FloatArray, val style: FloatArray, val prompt: FloatArray, val t: Int)

    // IEEE half-precision bits (as unsigned 16-bit) to float.
    fun half(h: Int): Float {
        val sign = (h ushr 15) and 1
        var exp = (h ushr 10) and 0x1f
        var mant = h and 0x3ff
        val bits = when {
            exp == 0 && mant == 0 -> sign shl 31 // signed zero
            exp == 0 -> { // subnormal: renormalize
                var e = 0
                // This always terminates because mant is nonzero here. For h = 0x0001: ten shifts,
                // e = 10, exponent 103, giving 2^-24.
                while ((mant and 0x400) == 0) { mant = mant shl 1; e++ }
                mant = mant and 0x3ff
                (sign shl 31) or ((127 - 15 + 1 - e) shl 23) or (mant shl 13)
            }
            // The mantissa is kept, so NaN stays NaN rather than becoming infinity.
            exp == 31 -> (sign shl 31) or 0x7f800000 or (mant shl 13) // inf/nan
            else -> (sign shl 31) or ((exp - 15 + 127) shl 23) or (mant shl 13)
        }
        return Float.fromBits(bits)
    }

    private fun header(f: RandomAccessFile): Pair<Int, Int> {
        val h = ByteArray(12); f.seek(0); f.readFully(h)
        require(String(h, 0, 4) == "SVB1") { "not a voice bank" }
        // The wrapped buffer starts at byte 4: the entry count is read first, then T.
        val bb = ByteBuffer.wrap(h, 4, 8).order(ByteOrder.LITTLE_ENDIAN)
        return bb.int to bb.int
    }

    // One entry = kind word + T mel rows + one style vector + the prompt condition, all FP16.
    private fun entryBytes(t: Int) = (t * 80 + 192 + t * 384) * 2 + 4

    // Chosen voice: a kind plus a seed-derived pick; ref resolves the pick to one of that
    // kind's bank entries, so no raw .bin index is stored.
    data class Spec(val kind: RvcVoice.Kind, val pick: Int) {
        /**
         * The displayed number is always in 100..999, including for negative picks.
         */
        val name: String get() = "${kind.title} · #${pick.mod(900) + 100}"
        /**
         * Uses bits above the tenth bit of pick, so name and pitch vary independently. The
         * fraction is 0..0.99 of the kind's range.
         */
        val hz: Float get() = kind.hz.start + (pick ushr 10).mod(100) / 100f * (kind.hz.endInclusive - kind.hz.start)
        fun encode() = "${kind.name};$pick"
        companion object {
            /**
             * A null string, an unknown kind or a non-integer pick yields null instead of
             * throwing.
             */
            fun decode(s: String?): Spec? = runCatching {
                val (k, p) = s!!.split(';'); Spec(RvcVoice.Kind.valueOf(k), p.toInt())
            }.getOrNull()
        }
    }

    @Volatile var lastShift = 1f // pitch factor applied by the last revoice

    // A random donor pick.
    fun random(kind: RvcVoice.Kind, rnd: Random = SecureRandom()) = Spec(kind, rnd.nextInt(1 shl 20))

    // The kind tag of every bank entry.
    fun kinds(bank: File): IntArray = RandomAccessFile(bank, "r").use { f ->
        val (n, t) = header(f); val stride = entryBytes(t) // stride is per-entry; constant per bank
        // RandomAccessFile.readInt is big-endian, so the bytes are reversed to read the LE32 kind
        // word.
        IntArray(n) { f.seek(it.toLong() * stride + 12); Integer.reverseBytes(f.readInt()) }
    }

    // The pick's donor within its kind; falls back to the whole bank if that kind is empty.
    fun ref(bank: File, spec: Spec): Ref {
        val ks = kinds(bank)
        // Kinds are matched by enum ordinal. Reordering RvcVoice.Kind changes which entries belong
        // to which kind.
        val idx = ks.indices.filter { ks[it] == spec.kind.ordinal }.ifEmpty { ks.indices.toList() }
        // mod is non-negative, so a negative pick from decode still yields a valid index.
        return ref(bank, idx[spec.pick.mod(idx.size)])
    }

    fun ref(bank: File, index: Int): Ref = RandomAccessFile(bank, "r").use { f ->
        val t = header(f).second
        val data = ByteArray(entryBytes(t) - 4)
        f.seek(index.toLong() * entryBytes(t) + 12 + 4) // skip the LE32 kind word preceding the entry
        f.readFully(data)
        val sb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Masking prevents sign extension of the short, which half expects as unsigned.
        FloatArray(sb.remaining()) { half(sb.get().toInt() and 0xffff) }.let { a ->
            Ref(a.copyOfRange(0, 80 * t), a.copyOfRange(80 * t, 80 * t + 192), a.copyOfRange(80 * t + 192, a.size), t)
        }
    }

    private val sessions = HashMap<String, OrtSession>()
    private var env: OrtEnvironment? = null

    @Synchronized
    private fun session(file: File): OrtSession {
        // Sessions are cached per absolute path and reused until unload closes them.
        sessions[file.absolutePath]?.let { return it }
        runCatching { Os.setenv("ORT_DISABLE_TELEMETRY", "1", true) }
        val e = env ?: OrtEnvironment.getEnvironment().also { env = it; runCatching { it.setTelemetry(false) } }
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(Runtime.getRuntime().availableProcessors().coerceIn(2, 8))
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setCPUArenaAllocator(false); setMemoryPatternOptimization(false) // cut peak memory on mobile
        }
        return opts.use { e.createSession(file.absolutePath, it) }.also { sessions[file.absolutePath] = it }
    }

    // Closes the ONNX sessions; deferred until no conversion is in flight.
    private var busy = 0
    private var unloadAfter = false

    @Synchronized
    fun unload() {
        // A conversion in flight keeps its sessions. The last one to finish closes them.
        if (busy > 0) unloadAfter = true else closeAll()
    }

    private fun closeAll() {
        sessions.values.forEach { runCatching { it.close() } }
        sessions.clear()
    }

    private inline fun <T> inUse(block: () -> T): T {
        synchronized(this) { busy++ }
        try { return block() } finally {
            synchronized(this) { if (--busy == 0 && unloadAfter) { unloadAfter = false; closeAll() } }
        }
    }

    private fun makeTensor(e: OrtEnvironment, d: FloatArray, vararg shape: Long): OnnxTensor =
        OnnxTensor.createTensor(e, FloatBuffer.wrap(d), shape)

    private fun floats(v: OnnxValue): FloatArray =
        ((v as OnnxTensor).floatBuffer.let { b -> FloatArray(b.remaining()).also { b.get(it) } })

    // `input` 16 kHz mono in [-1,1]; returns converted speech at OUT_RATE.
    // `ref` is one full bank entry; its prompt condition is prepended to the DiT context.
    fun convert(dir: File, input: FloatArray, ref: Ref, steps: Int = 5, cfg: Float = 0.7f,
                onProgress: (Float) -> Unit = {}): FloatArray = inUse { convert0(dir, input, ref, steps, cfg, onProgress) }

    private fun convert0(dir: File, input: FloatArray, ref: Ref, steps: Int, cfg: Float,
                         onProgress: (Float) -> Unit): FloatArray {
        val xlsr = session(File(dir, XLSR)); val lr = session(File(dir, LR))
        val dit = session(File(dir, DIT)); val hift = session(File(dir, HIFT))
        // Non-null because session() above has set env.
        val e = env!!

        val tsrc = ref.t // prompt mel frames, fixed by the bank

        // Z-score-normalize the 16 kHz feed before XLSR.
        var sum = 0.0
        for (v in input) sum += v
        val mean = sum / input.size
        var sq = 0.0
        for (v in input) { val d = v - mean; sq += d * d }
        // The 1e-7 keeps silent (constant) input from dividing by zero.
        val std = sqrt(sq / input.size + 1e-7)
        val zin = FloatArray(input.size) { ((input[it] - mean) / std).toFloat() }

        // XLSR features: [1, tfeat, 1024]
        val (xr, tfeat) = makeTensor(e, zin, 1, zin.size.toLong()).use { xin ->
            xlsr.run(mapOf("wav" to xin)).use { r -> floats(r[0]) to (r[0] as OnnxTensor).info.shape[1].toInt() }
        }
        onProgress(0.08f)

        // Nearest-frame resampling of the features to the mel frame count at OUT_RATE (hop 256, window 1024).
        val tcond = (input.size.toLong() * OUT_RATE / 16000).toInt().minus(1024).div(256).plus(1).coerceAtLeast(1)
        val condFeat = FloatArray(tcond * 1024)
        for (p in 0 until tcond) {
            // Floor mapping, so lo stays below tfeat for every p < tcond. Frames are repeated or
            // dropped, never interpolated.
            val lo = (p.toLong() * tfeat / tcond).toInt()
            System.arraycopy(xr, lo * 1024, condFeat, p * 1024, 1024)
        }
        // Length regulator -> mu
        val mu = makeTensor(e, condFeat, 1, tcond.toLong(), 1024).use { condTensor ->
            lr.run(mapOf("x" to condTensor)).use { r -> floats(r[0]) }
        }
        onProgress(0.10f)

        // mu = [prompt condition | converted condition], time-major [ttot, 384]
        val ttot = tsrc + tcond
        val muD = FloatArray(ttot * 384)
        // ref.prompt holds tsrc·384 values, so the converted condition starts at frame tsrc.
        System.arraycopy(ref.prompt, 0, muD, 0, ref.prompt.size)
        System.arraycopy(mu, 0, muD, ref.prompt.size, mu.size)
        val rnd = Random()

        // Flow state [80, ttot]: the prompt region starts at zero, the generated region at Gaussian noise.
        val n = 80 * ttot
        val x = FloatArray(n)
        // State is channel-major: index d·ttot + t. The prompt frames [0, tsrc) stay zero.
        for (d in 0 until 80) for (t in tsrc until ttot) x[d * ttot + t] = rnd.nextGaussian().toFloat()
        // Prompt mel occupies [0, tsrc) of each row.
        val promptX = FloatArray(n)
        // ref.mel is laid out [80, tsrc], one row per mel channel.
        for (d in 0 until 80) System.arraycopy(ref.mel, d * tsrc, promptX, d * ttot, tsrc)

        // Batch of 2: row 0 conditioned, row 1 the unconditional pass (zeroed prompt, style and mu).
        val xLens = OnnxTensor.createTensor(e, LongBuffer.wrap(longArrayOf(ttot.toLong(), ttot.toLong())), longArrayOf(2))
        val promptT = makeTensor(e, promptX + FloatArray(n), 2, 80, ttot.toLong())
        val styleT = makeTensor(e, ref.style + FloatArray(192), 2, 192)
        val muT = makeTensor(e, muD + FloatArray(muD.size), 2, ttot.toLong(), 384)
        val dt = 1f / steps // forward Euler step size
        var tt = 0f
        try {
            for (step in 0 until steps) {
                // Both batch rows start each step from the same state, so the two passes differ
                // only in their conditioning.
                val xT = makeTensor(e, x + x, 2, 80, ttot.toLong())
                val tT = makeTensor(e, floatArrayOf(tt, tt), 2)
                val o = try {
                    dit.run(mapOf(
                        "x" to xT, "prompt_x" to promptT, "x_lens" to xLens,
                        "t" to tT, "style" to styleT, "mu" to muT)
                    ).use { r -> floats(r[0]) }
                } finally {
                    xT.close(); tT.close()
                }
                // Classifier-free guidance: (1 + cfg)·cond − cfg·uncond
                for (i in 0 until n) if (i % ttot >= tsrc) x[i] += ((1 + cfg) * o[i] - o[n + i] * cfg) * dt
                tt += dt
                // Progress moves from 0.1 to 0.7 across the DiT steps. The vocoder then jumps it
                // to 1.0.
                onProgress((step + 1) * 0.6f / steps + 0.1f)
            }
        } finally {
            xLens.close(); promptT.close(); styleT.close(); muT.close()
        }

        // Strip the prompt span: keep generated frames [tsrc, ttot) per mel row.
        val melOut = FloatArray(80 * tcond)
        for (d in 0 until 80) System.arraycopy(x, d * ttot + tsrc, melOut, d * tcond, tcond)

        // HiFT vocoder -> PCM at 22050
        val wav = makeTensor(e, melOut, 1, 80, tcond.toLong()).use { m ->
            hift.run(mapOf("mel" to m)).use { r -> floats(r[0]) }
        }
        onProgress(1.0f)
        return wav
    }

    // Convert a recording to the donor identity: rate → 16 k → high-pass → windows of up to 6 s
    // (a remainder under 2 s is merged into the last window), each after the first starting 0.5 s
    // early and crossfaded over that half second at OUT_RATE. If the resulting speaking pitch falls
    // outside the donor kind's range, it is shifted toward the donor's pitch; then the level is
    // matched to the input and resampled back to `rate`.
    fun revoice(ctx: Context, x: FloatArray, rate: Int, spec: Spec, dir: File = SeedVcModel.dir(ctx),
                onProgress: (Float) -> Unit = {}): FloatArray {
        val ref = ref(File(dir, BANK), spec)
        val in16 = RvcVoice.highPass(AiVoice.resample(x, rate, 16000))
        val starts = ArrayList<Pair<Int, Int>>()
        var pos = 0
        while (pos < in16.size) {
            // Window lengths are 96000 = 6 s, 32000 = 2 s, and 8000 = 0.5 s at 16 kHz. For 7 s
            // (112000 samples) the 16000-sample remainder is merged, giving one window. For 10 s
            // the windows are 0..96000 and 88000..160000.
            var end = minOf(in16.size, pos + 96000)
            if (in16.size - end < 32000) end = in16.size
            starts.add((if (pos == 0) 0 else pos - 8000) to end)
            pos = end
        }
        val total = (in16.size.toLong() * OUT_RATE / 16000).toInt()
        var out = FloatArray(total)
        starts.forEachIndexed { i, (a, b) ->
            val y = convert(dir, in16.copyOfRange(a, b), ref, onProgress = { p -> onProgress((i + p) / starts.size) })
            // A 16 kHz start maps to OUT_RATE: 88000 becomes 121275.
            val shift = (a * OUT_RATE.toLong() / 16000).toInt()
            for (k in y.indices) {
                // The vocoder output may run past total, and the excess is dropped.
                val o = shift + k; if (o >= total) break
                // Linear fade over OUT_RATE/2 = 11025 samples, blending into what the previous
                // window already wrote.
                out[o] = if (i > 0 && k < OUT_RATE / 2) {
                    val w = k.toFloat() / (OUT_RATE / 2); out[o] * (1 - w) + y[k] * w
                } else y[k]
            }
        }
        val t0 = VoiceFx.speakingPitch(out, OUT_RATE)
        if (t0 != null && NativeVoice.ok && !spec.kind.hz.contains(t0)) {
            // Clamped to [0.6, 1.8]. For a donor at 200 Hz and a measured 100 Hz, the ratio of 2
            // becomes 1.8.
            val f = (spec.hz / t0).coerceIn(0.6f, 1.8f)
            val step = 220
            // One constant ratio per 220-sample step, with enough entries to cover total.
            val ratios = FloatArray(total / step + 2) { f }
            out = NativeVoice.shift(out, OUT_RATE, ratios, step, 1f, t0, 1f)
            lastShift = f
        } else lastShift = 1f
        // Match the output level to the high-passed input, at most 4x gain, clipped to [-1, 1].
        val rmsIn = rms(in16)
        val rmsOut = rms(out)
        // Near-silent output is left unscaled so the gain cannot blow up.
        if (rmsOut > 1e-5) {
            val gain = (rmsIn / rmsOut).coerceAtMost(4f)
            for (k in out.indices) out[k] = (out[k] * gain).coerceIn(-1f, 1f)
        }
        return AiVoice.resample(out, OUT_RATE, rate)
    }

    private fun rms(v: FloatArray): Float {
        var s = 0.0
        for (x in v) s += x * x
        // Empty input returns 0 instead of dividing by zero.
        return sqrt(s / v.size.coerceAtLeast(1)).toFloat()
    }
}
