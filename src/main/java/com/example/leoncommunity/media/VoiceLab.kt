/*
 * Loads ONNX models from the app's external "voicelab" folder and converts whole arrays of float
 * samples with them. A model counts as present only if its file exists and is non-empty. Sessions
 * are created on first use and cached by file name in a map guarded by the object lock, next to
 * one shared OrtEnvironment. LLVC runs here in fixed chunks, feeding its state tensors back on
 * each call, while the RVC and seed-vc paths pass the folder to RvcVoice and SeedVoice. unload
 * closes the cached sessions and tells both helpers to unload.
 */
package com.example.leoncommunity.media

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OnnxValue
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.system.Os
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Random
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Offline voice conversion lab: LLVC streaming model, RVC and seed-vc pipelines
 * running on ONNX Runtime from model files in the app's "voicelab" folder.
 */
object VoiceLab {

    const val LLVC = "llvc_stream.onnx"

    const val HUBERT = "rvc_hubert_int8.onnx"
    const val SYNTH = "rvc_synth.onnx"

    const val SV_XLSR = "seedvc_xlsr_int8.onnx"
    const val SV_HIFT = "seedvc_hift.onnx"
    const val SV_LR = "seedvc_lr.onnx"
    const val SV_DIT = "seedvc_dit.onnx"
    const val BASE_SYNTH = "rvc_base_synth.onnx"
    const val BASE_SPK = "rvc_base_spk.bin"

    /**
     * Created once inside session and reused afterwards; llvc reads it with !! only after calling
     * session, so that order must be kept.
     */
    private var env: OrtEnvironment? = null
    /**
     * Keyed by model file name; entries stay until unload closes and clears them.
     */
    private val sessions = HashMap<String, OrtSession>()

    /** True when all seed-vc models and the default reference are present. */
    fun hasSeedVc(ctx: Context): Boolean =
        listOf(SV_XLSR, SV_LR, SV_DIT, SV_HIFT, "seedvc_ref_male.bin").all { has(ctx, it) }

    fun dir(ctx: Context) = File(ctx.getExternalFilesDir(null), "voicelab")

    fun has(ctx: Context, name: String): Boolean {
        val f = File(dir(ctx), name)
        return f.exists() && f.length() > 0
    }

    /**
     * && binds tighter than ||, so this is true when LLVC alone is present, or when both HUBERT
     * and SYNTH are.
     */
    fun available(ctx: Context): Boolean =
        has(ctx, LLVC) || has(ctx, HUBERT) && has(ctx, SYNTH)

    @Synchronized
    private fun session(ctx: Context, name: String): OrtSession {
        // A cached session returns before any environment or options work; the lock stops two
        // threads from loading the same model twice.
        sessions[name]?.let { return it }
        // Turn off ORT telemetry before the environment is created.
        runCatching { Os.setenv("ORT_DISABLE_TELEMETRY", "1", true) }
        val e = env ?: OrtEnvironment.getEnvironment().also {
            env = it
            runCatching { it.setTelemetry(false) }
        }
        val opts = OrtSession.SessionOptions().apply {
            // Follows the core count but clamped: 1 core gives 2 threads, 12 cores give 8.
            setIntraOpNumThreads(Runtime.getRuntime().availableProcessors().coerceIn(2, 8))
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setCPUArenaAllocator(false)
            setMemoryPatternOptimization(false)
        }
        // use closes the options once createSession returns; the session is cached only if
        // creation succeeds, so a failed load is tried again on the next call.
        return opts.use { e.createSession(File(dir(ctx), name).absolutePath, it) }.also { sessions[name] = it }
    }

    @Synchronized
    fun unload() {
        // runCatching stops one failing close from skipping the rest; clear then forces the next
        // session call to reload from disk.
        sessions.values.forEach { runCatching { it.close() } }
        sessions.clear()
        RvcVoice.unload()
        SeedVoice.unload()
    }

    /** Runs the streaming LLVC model over a whole file in 1664-sample chunks,
     *  carrying enc/dec/out/ctx_buf state between calls; the first 16 input
     *  samples are skipped. */
    fun llvc(
        ctx: Context,
        input: FloatArray,
        onProgress: (Float) -> Unit = {}
    ): FloatArray {
        val s = session(ctx, LLVC)
        val e = env!!
        val chunk = 1664
        // Rounds the length up to a multiple of chunk, for example 4000 + (1664 - 4000 % 1664) %
        // 1664 = 4992; the outer % adds nothing when the length is already a multiple.
        val padded = FloatArray(input.size + (chunk - input.size % chunk) % chunk).also {
            // Copies from input index 16 onward, so output is shifted 16 samples earlier; an input
            // shorter than 16 copies nothing, and the tail stays zero.
            System.arraycopy(input, 16.coerceAtMost(input.size), it, 0, (input.size - 16).coerceAtLeast(0))
        }
        var enc = FloatArray(1 * 512 * 510)
        var dec = FloatArray(1 * 2 * 13 * 256)
        var out = FloatArray(1 * 512 * 4)
        var ctxBuf = FloatArray(1 * 1 * 24)
        // Holds the previous chunk's last 32 samples (zeros at first), so each call sees 32 + 1664
        // samples.
        var pad = FloatArray(32)
        val out0 = FloatArray(padded.size)
        var pos = 0
        while (pos < padded.size) {
            val x = FloatArray(32 + chunk)
            System.arraycopy(pad, 0, x, 0, 32)
            System.arraycopy(padded, pos, x, 32, chunk)
            val ins = mapOf(
                "x" to makeTensor(e, x, 1, 1, x.size.toLong()),
                "enc_buf" to makeTensor(e, enc, 1, 512, 510),
                "dec_buf" to makeTensor(e, dec, 1, 2, 13, 256),
                "out_buf" to makeTensor(e, out, 1, 512, 4),
                "ctx_buf" to makeTensor(e, ctxBuf, 1, 1, 24),
            )
            // finally closes the input tensors even when run throws.
            try {
                s.run(ins).use { res ->
                    val y = (res[0] as OnnxTensor).floatBuffer
                    // Writes at most one chunk into the slot at pos; any extra model output is
                    // dropped.
                    y.get(out0, pos, min(y.remaining(), chunk))
                    // State outputs are taken by position 1 to 4 and replace the buffers for the
                    // next chunk, so this relies on the model's output order.
                    enc = floats(res[1])
                    dec = floats(res[2])
                    out = floats(res[3])
                    ctxBuf = floats(res[4])
                }
            } finally {
                ins.values.forEach { it.close() }
            }
            pos += chunk
            // pos is at least chunk here, so pos - 32 never goes negative; after the last chunk
            // this range is simply unused.
            pad = padded.copyOfRange(pos - 32, pos)
            onProgress(pos.toFloat() / padded.size)
        }
        // Trims the chunk padding back to the original length.
        return out0.copyOf(input.size)
    }

    fun hasRvcBase(ctx: Context): Boolean =
        has(ctx, HUBERT) && has(ctx, BASE_SYNTH) && has(ctx, BASE_SPK)

    fun rvcPrepare(ctx: Context, input: FloatArray) =
        RvcVoice.prepare(dir(ctx), input)

    fun rvcSynth(
        ctx: Context,
        prep: RvcVoice.Prep,
        model: String,
        g: FloatArray?,
        targetHz: Float,
        onProgress: (Float) -> Unit = {}
    ): FloatArray =
        RvcVoice.synth(dir(ctx), prep, model, g, targetHz, onProgress)

    /** RVC in one pass: preparation takes the first 20% of progress, synthesis the rest. */
    fun rvc(
        ctx: Context,
        input: FloatArray,
        targetHz: Float = 202f,
        onProgress: (Float) -> Unit = {}
    ): FloatArray {
        val prep = rvcPrepare(ctx, input)
        onProgress(0.2f)
        // Uses the SYNTH model with no speaker vector; synthesis progress 0.5 reports 0.2 + 0.4 =
        // 0.6.
        return rvcSynth(ctx, prep, SYNTH, null, targetHz) {
            onProgress(0.2f + it * 0.8f)
        }
    }

    fun baseSpeakers(ctx: Context): Array<FloatArray> = RvcVoice.speakers(dir(ctx))

    /**
     * Picks up to [k] speakers from [pool] with weights normalized from (-ln U)^1.3
     * and returns the mixed embedding together with the picks and their weights.
     */
    fun mixSpeakers(
        all: Array<FloatArray>, pool: List<Int>, rnd: Random, k: Int = 3
    ): Pair<FloatArray, List<Pair<Int, Float>>> {
        // k is capped at the pool size; an empty pool yields no picks and empty weights.
        val pick = pool.shuffled(rnd).take(k.coerceAtMost(pool.size))
        // The floor keeps ln away from zero; U = 0.5 gives 0.693^1.3 ≈ 0.621.
        val raw = pick.map { (-ln(rnd.nextDouble().coerceAtLeast(1e-9))).pow(1.3).toFloat() }
        val sum = raw.sum()
        // Dividing by the sum makes the weights add up to 1.
        val w = raw.map { it / sum }
        return RvcVoice.mix(all, pick, w) to pick.zip(w)
    }

    /**
     * seed-vc conversion. [voice] selects the seedvc_ref_<voice>.bin reference in the
     * voicelab folder, which packs D×80 values, 192 style values and D×384 values.
     */
    fun seedVc(
        ctx: Context, input: FloatArray, voice: String,
        steps: Int = 5, cfg: Float = 0.7f, onProgress: (Float) -> Unit = {},
    ): FloatArray {
        val b = File(dir(ctx), "seedvc_ref_$voice.bin").readBytes()
        val fb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        // Each frame holds 80 + 384 = 464 floats after the 192 style floats are removed; 19328
        // bytes is 4832 floats, so D = (4832 - 192) / 464 = 10.
        val D = (b.size / 4 - 192) / 464
        // Each get advances the shared buffer position, so the reads must stay in file order: mel,
        // style, prompt.
        val mel = FloatArray(D * 80).also { fb.get(it) }
        val style = FloatArray(192).also { fb.get(it) }
        val prompt = FloatArray(D * 384).also { fb.get(it) }
        return SeedVoice.convert(
            dir(ctx), input, SeedVoice.Ref(mel, style, prompt, D), steps, cfg, onProgress,
        )
    }

    /** Two cascaded biquad high-pass stages (Q ≈ 0.7071, ≈ 48 Hz at 16 kHz). */
    private fun highPass(x: FloatArray): FloatArray {
        val w = 0.01884955592153876
        val alpha = sin(w) / (2 * 0.7071)
        val cosw = cos(w)
        val b0 = (1 + cosw) / 2
        val b1 = -(1 + cosw)
        val b2 = (1 + cosw) / 2
        val a0 = 1 + alpha
        val a1 = -2 * cosw
        val a2 = 1 - alpha
        var cur = x
        // The second stage filters the first stage's output, starting again from zero state.
        repeat(2) {
            val y = FloatArray(cur.size)
            var x1 = 0.0
            var x2 = 0.0
            var y1 = 0.0
            var y2 = 0.0
            for (i in cur.indices) {
                val xi = cur[i].toDouble()
                val yi = (b0 * xi + b1 * x1 + b2 * x2 - a1 * y1 - a2 * y2) / a0
                y[i] = yi.toFloat(); x2 = x1; x1 = xi; y2 = y1; y1 = yi
            }
            cur = y
        }
        return cur
    }

    private fun makeTensor(e: OrtEnvironment, d: FloatArray, vararg shape: Long): OnnxTensor =
        OnnxTensor.createTensor(e, FloatBuffer.wrap(d), shape)

    /**
     * Copies the tensor's floats into a new array, so they outlive the result that use closes.
     */
    private fun floats(v: OnnxValue): FloatArray =
        ((v as OnnxTensor).floatBuffer).let { b -> FloatArray(b.remaining()).also { b.get(it) } }
}
