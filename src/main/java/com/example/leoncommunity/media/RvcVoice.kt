/*
 * Converts a mono PCM clip into another voice on the device, using two ONNX Runtime models and a
 * table of base speaker vectors. revoice resamples the clip to 16 kHz, and prepare then builds
 * Hubert features plus a pitch contour from it. mix blends chosen speaker vectors into one
 * 256-float embedding, and synth runs the synthesizer chunk by chunk to produce 32 kHz audio,
 * which is resampled back to the caller's rate. Sessions are cached by model path under the object
 * monitor. The inUse counter makes unload wait until no prepare, synth or revoice call is running.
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
import java.nio.LongBuffer
import java.security.SecureRandom
import java.util.Random
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * On-device RVC voice conversion.
 *
 * Pipeline: Hubert features (ORT) → F0 (VoiceFx.pitchTrack) → synthesizer (ORT) → 32 kHz out.
 */
object RvcVoice {

    /** Voice kind with its pitch band in Hz. */
    enum class Kind(val title: String, val hz: ClosedFloatingPointRange<Float>) {
        /**
         * random picks a pitch uniformly inside this band, so a MAN voice targets somewhere
         * between 95 and 135 Hz.
         */
        MAN("Man", 95f..135f), WOMAN("Woman", 190f..240f),
        TEEN("Teen", 150f..190f), CHILD("Child", 260f..320f);
    }
    /**
     * speakers index rows of the base speaker table, weights pairs with them by position, and hz
     * is the median pitch the output is shifted to.
     */
    data class Spec(val kind: Kind, val speakers: List<Int>, val weights: List<Float>, val hz: Float) {
        /**
         * Int.mod with a positive divisor is never negative, so number stays in 100..999 even when
         * the hash product overflows; pitch counts in tenths, so 120.5 Hz adds 1205.
         */
        val number: Int get() = (speakers.hashCode() * 31 + (hz * 10).toInt()).mod(900) + 100
        val name get() = "${kind.title} · #$number"
        /**
         * Fields are split by semicolons and list items by commas, which is the layout decode
         * expects.
         */
        fun encode() = "${kind.name};${speakers.joinToString(",")};${weights.joinToString(",")};$hz"
        companion object {
            /**
             * A null string, missing fields, an unknown kind name or an unparsable number all
             * throw inside runCatching and yield null.
             */
            fun decode(s: String?): Spec? = runCatching {
                val p = s!!.split(';')
                Spec(Kind.valueOf(p[0]), p[1].split(',').map { it.toInt() },
                    p[2].split(',').map { it.toFloat() }, p[3].toFloat())
            }.getOrNull()
        }
    }

    /** Reroll-able random combo: skewed amounts, varied pitch within the kind's band. */
    fun random(kind: Kind, speakers: Int = 109, rnd: Random = SecureRandom()): Spec {
        // This yields three distinct speaker indices, or fewer when the table has under three
        // entries.
        val ids = (0 until speakers).shuffled(rnd).take(3)
        // -ln(u) is exponentially distributed, and the 1.3 power spreads the amounts further
        // apart; the 1e-9 floor keeps ln away from zero.
        val raw = List(ids.size) { (-ln(rnd.nextDouble().coerceAtLeast(1e-9))).pow(1.3).toFloat() }
        val sum = raw.sum()
        // Dividing by the sum makes the weights add up to 1.
        val weights = raw.map { it / sum }
        val hz = kind.hz.start + rnd.nextFloat() * (kind.hz.endInclusive - kind.hz.start)
        return Spec(kind, ids, weights, hz)
    }

    const val HUBERT = "rvc_hubert_int8.onnx"
    const val BASE_SYNTH = "rvc_base_synth.onnx"
    const val BASE_SPK = "rvc_base_spk.bin"
    /**
     * Keyed by absolute path, so each model file is loaded once until unload clears the cache.
     */
    private val sessions = HashMap<String, OrtSession>()
    private var env: OrtEnvironment? = null

    @Synchronized
    private fun session(file: File): OrtSession = sessions.getOrPut(file.absolutePath) {
        // Disable ORT telemetry; the variable must be set before getEnvironment().
        runCatching { Os.setenv("ORT_DISABLE_TELEMETRY", "1", true) }
        val e = env ?: OrtEnvironment.getEnvironment().also {
            env = it
            // Not every runtime build supports this call, so failures are ignored.
            runCatching { it.setTelemetry(false) }
        }
        // The options object is closed by use as soon as the session has been created.
        OrtSession.SessionOptions().apply {
            // The thread count is clamped to 2..8, so a 12-core device runs 8 threads.
            setIntraOpNumThreads(Runtime.getRuntime().availableProcessors().coerceIn(2, 8))
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            // No persistent CPU arena or memory-pattern cache: allocate per run instead.
            setCPUArenaAllocator(false)
            setMemoryPatternOptimization(false)
        }.use { e.createSession(file.absolutePath, it) }
    }

    /** Hubert features + F0 for one utterance (16 kHz mono in, prepared once). */
    class Prep(val phone: FloatArray, val f0: FloatArray, val frames: Int, val pad: Int) {
        /**
         * Only voiced frames count, and even counts take the upper middle: [100,120,140,160] gives
         * 140. With no voiced frames the median is 0, and synth then keeps the pitch unchanged.
         */
        val median: Float = f0.filter { it > 0f }.sorted().let { if (it.isEmpty()) 0f else it[it.size / 2] }
    }

    /** 48 Hz RBJ high-pass biquad (16 kHz), run twice. Returns a fresh array. */
    internal fun highPass(x: FloatArray): FloatArray {
        var sig = x
        val w0 = 2.0 * kotlin.math.PI * 48.0 / 16000.0
        val alpha = sin(w0) / 1.4142   // Q of the Butterworth section
        val c = kotlin.math.cos(w0)
        val b0 = (1 + c) / 2; val b1 = -(1 + c); val b2 = (1 + c) / 2
        val a0 = 1 + alpha; val a1 = -2 * c; val a2 = 1 - alpha
        repeat(2) {
            val y = FloatArray(sig.size)
            var x1 = 0.0; var x2 = 0.0; var y1 = 0.0; var y2 = 0.0
            for (i in sig.indices) {
                val v = sig[i].toDouble()
                val o = (b0 * v + b1 * x1 + b2 * x2 - a1 * y1 - a2 * y2) / a0
                x2 = x1; x1 = v; y2 = y1; y1 = o
                y[i] = o.toFloat()
            }
            sig = y
        }
        return sig
    }

    /** Prepare once, synthesize per result. */
    fun prepare(dir: File, input: FloatArray): Prep = synchronized(this) { inUse++ }.let {
        try { prepare0(dir, input) } finally { synchronized(this) { inUse--; flushIfIdle() } }
    }
    private fun prepare0(dir: File, input: FloatArray): Prep {
        val s = session(File(dir, HUBERT))
        val e = env!!
        val hp = highPass(input)
        // Adds 8000 mirrored samples at each end: i=0 maps to k=8000, and indices past the end
        // fold back. coerceIn covers clips too short for the mirror.
        val x16 = FloatArray(hp.size + 2 * 8000) { i -> // 0.5 s edge reflect, in 16k
            var k = i - 8000
            if (k < 0) k = -k
            if (k >= hp.size) k = 2 * hp.size - 2 - k
            hp[k.coerceIn(0, hp.size - 1)]
        }
        val (feats, z) = floatTensor(e, x16, 1, x16.size.toLong()).use { wav ->
            s.run(mapOf("wav" to wav)).use {
                val f = it[0] as OnnxTensor
                // The second dimension of the output shape is taken as the feature frame count z.
                floats(f) to f.info.shape[1].toInt()
            }
        }
        // Each tracker value v becomes 16000/v Hz, and values of 0 or below become 0, meaning
        // unvoiced.
        val f0all = VoiceFx.pitchTrack(x16, 16000)
        // Frames use a 160-sample hop (10 ms) and are limited by twice the feature count, the
        // tracker length and the audio length.
        val frames = minOf(z * 2, minOf(f0all.size, x16.size / 160))
        val f0 = FloatArray(frames) { i -> f0all[i].let { if (it > 0) 16000f / it else 0f } }
        // Each feature frame covers two F0 frames.
        val phone = FloatArray(frames * 768)
        // F0 frame t reuses feature frame t/2, so t=5 copies frame 2.
        for (t in 0 until frames) System.arraycopy(feats, t / 2 * 768, phone, t * 768, 768)
        return Prep(phone, f0, frames, 8000)
    }

    fun synth(dir: File, prep: Prep, model: String, g: FloatArray?, targetHz: Float,
              onProgress: (Float) -> Unit = {}): FloatArray =
        synchronized(this) { inUse++ }.let {
            try { synth0(dir, prep, model, g, targetHz, onProgress) }
            finally { synchronized(this) { inUse--; flushIfIdle() } }
        }
    private fun synth0(dir: File, prep: Prep, model: String, g: FloatArray?, targetHz: Float,
                      onProgress: (Float) -> Unit): FloatArray {
        val s = session(File(dir, model))
        val e = env!!
        val z = prep.frames
        // Scales the whole contour so its median hits the target: median 200 Hz and target 120 Hz
        // give ratio 0.6.
        val ratio = if (prep.median > 0f) targetHz / prep.median else 1f
        val pitchf = FloatArray(z) { prep.f0[it] * ratio }
        // Coarse pitch: mel scale between 50 Hz and 1100 Hz, quantised to 1..255.
        val melMin = ln(1 + 50.0 / 700) * 1127
        val melMax = ln(1 + 1100.0 / 700) * 1127
        // mel = 1127·ln(1+f/700), mapped linearly so 50 Hz gives 1 and 1100 Hz gives 255; unvoiced
        // 0 Hz gives mel 0 and code 1.
        val pitch = LongArray(z) { i ->
            val mel = ln(pitchf[i] / 700.0 + 1) * 1127
            if (mel > 0.0) ((mel - melMin) * 254 / (melMax - melMin) + 1).roundToInt().coerceIn(1, 255).toLong()
            else 1L
        }
        // Synthesize in overlapping chunks and cross-fade the overlap.
        val STRIDE = 300; val PAD = 30
        // 32 kHz output at 100 frames per second gives 320 samples per frame.
        val out = FloatArray(z * 320)
        var c0 = 0
        while (c0 < z) {
            val in0 = (c0 - PAD).coerceAtLeast(0)
            val in1 = minOf(z, c0 + STRIDE)
            val n = (in1 - in0).toLong()
            val inputs = mutableMapOf(
                "phone" to floatTensor(e, prep.phone.copyOfRange(in0 * 768, in1 * 768), 1, n, 768),
                "phone_lengths" to OnnxTensor.createTensor(e, LongBuffer.wrap(longArrayOf(n)), longArrayOf(1)),
                "pitch" to OnnxTensor.createTensor(e, LongBuffer.wrap(pitch.copyOfRange(in0, in1)), longArrayOf(1, n)),
                "pitchf" to floatTensor(e, pitchf.copyOfRange(in0, in1), 1, n)
            )
            // A supplied embedding is passed as g; otherwise speaker id 0 is used.
            if (g != null) inputs["g"] = floatTensor(e, g, 1, 256, 1)
            else inputs["sid"] = OnnxTensor.createTensor(e, LongBuffer.wrap(longArrayOf(0)), longArrayOf(1))
            // The input tensors are closed even when run throws.
            val y = try { s.run(inputs).use { floats(it[0]) } } finally { inputs.values.forEach { it.close() } }
            // The first chunk has head 0. At c0=300, in0=270, so head is 9600 samples, linearly
            // faded from the previous output into the new one.
            val head = (c0 - in0) * 320
            for (i in y.indices) {
                val k = in0 * 320 + i
                // Model output beyond the expected length is dropped.
                if (k >= out.size) break
                out[k] = if (i < head) {
                    val w = i.toFloat() / head
                    out[k] * (1 - w) + y[i] * w
                } else y[i]
            }
            onProgress(in1.toFloat() / z)
            c0 = in1
        }
        // The 8000 padding samples at 16 kHz equal 16000 samples at 32 kHz per side, and they are
        // trimmed only when the output is longer than both together.
        val t0 = prep.pad * 2
        return if (out.size > t0 * 2) out.copyOfRange(t0, out.size - t0) else out
    }

    // Base speaker table: 256-float g vectors, float32 little-endian.
    fun speakers(dir: File): Array<FloatArray> {
        // Integer division drops any trailing partial vector.
        val buf = ByteBuffer.wrap(File(dir, BASE_SPK).readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        return Array(buf.remaining() / 256) { FloatArray(256).also { v -> buf.get(v) } }
    }
    fun mix(all: Array<FloatArray>, ids: List<Int>, weights: List<Float>): FloatArray {
        val out = FloatArray(256)
        // A weights list shorter than ids, or an id outside the table, throws here.
        for ((k, i) in ids.withIndex()) for (d in 0 until 256) out[d] += all[i][d] * weights[k]
        // Linear mix, rescaled to the selected speakers' average norm.
        fun norm(v: FloatArray) = kotlin.math.sqrt(v.fold(0.0) { a, x -> a + x * x }).toFloat()
        // Rescales the mix to the average norm of its speakers: norms 2 and 4 give a target of 3.
        // The 1e-6 floor avoids dividing by zero.
        val target = ids.map { norm(all[it]) }.average().toFloat()
        val n = norm(out).coerceAtLeast(1e-6f)
        for (i in out.indices) out[i] *= target / n
        return out
    }

    /** mono PCM in → same-rate mono PCM out. */
    fun revoice(ctx: Context, x: FloatArray, rate: Int, spec: Spec,
                onProgress: (Float) -> Unit = {}): FloatArray =
        synchronized(this) { inUse++ }.let {
            try { revoice0(ctx, x, rate, spec, onProgress) }
            finally { synchronized(this) { inUse--; flushIfIdle() } }
        }
    private fun revoice0(ctx: Context, x: FloatArray, rate: Int, spec: Spec,
                         onProgress: (Float) -> Unit): FloatArray {
        val dir = RvcModel.dir(ctx)
        // The nested prepare and synth calls also count in inUse, so the deferred unload runs only
        // after the outermost call ends.
        val x16 = AiVoice.resample(x, rate, 16000)
        val prep = prepare(dir, x16)
        // Preparation reports 20% of progress, and synth progress fills the remaining 80%.
        onProgress(0.2f)
        val all = speakers(dir)
        // Clamping lets a spec decoded against a larger table still pick valid rows.
        val ids = spec.speakers.map { it.coerceIn(0, all.size - 1) }
        val out32 = synth(dir, prep, BASE_SYNTH, mix(all, ids, spec.weights), spec.hz) {
            onProgress(0.2f + 0.8f * it)
        }
        return AiVoice.resample(out32, 32000, rate)
    }

    /**
     * Both fields are read and written only while holding the object monitor.
     */
    private var inUse = 0            // callers inside ORT work right now
    private var unloadAfter = false  // an unload arrived mid-conversion — run it when idle

    /** Runs a deferred unload once no conversion is in progress. */
    private fun flushIfIdle() {
        if (inUse == 0 && unloadAfter) { unloadAfter = false; closeAllSessions() }
    }
    private fun closeAllSessions() {
        sessions.values.forEach { runCatching { it.close() } }
        sessions.clear()
    }
    /** Close every cached session, or — if a conversion is mid-flight — defer it to its end. */
    @Synchronized fun unload() {
        // With a call in progress, only the flag is set, and the last finishing call closes the
        // sessions through flushIfIdle.
        if (inUse > 0) unloadAfter = true else closeAllSessions()
    }

    private inline fun <T> inUse(block: () -> T): T {
        synchronized(this) { inUse++ }
        return try { block() }
        finally { synchronized(this) { inUse--; flushIfIdle() } }
    }

    /**
     * The shape is passed as varargs, for example 1, n, 768 for phone.
     */
    private fun floatTensor(e: OrtEnvironment, d: FloatArray, vararg shape: Long): OnnxTensor =
        OnnxTensor.createTensor(e, FloatBuffer.wrap(d), shape)
    /**
     * Copies every remaining float of the output tensor into a new array.
     */
    private fun floats(v: OnnxValue): FloatArray = (v as OnnxTensor).floatBuffer.let { b -> FloatArray(b.remaining()).also { b.get(it) } }
}
