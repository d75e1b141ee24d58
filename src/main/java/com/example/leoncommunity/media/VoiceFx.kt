package com.example.leoncommunity.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Locale
import java.util.Random
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Voice disguise. A [Voice] from [randomVoice] is a random pitch inside a band for the chosen sex and
 * tone, plus body size (formant), swing, brightness (tilt), direction and age band.
 *
 * [disguise] applies it on-device to finished dictation audio: Advanced AI ([SeedVoice]) or AI
 * ([RvcVoice]) when enabled and their models are ready, otherwise DSP ([shape]).
 */
object VoiceFx {
    private const val PREFS = "leon_community_ui"
    private const val VERSION = 2
    private var loaded = false
    private var appCtx: Context? = null

    var enabled by mutableStateOf(false); private set
    var aiOn by mutableStateOf(true); private set         // use the AI voice-changer when available
    /** Current AI voice (its RVC parameters); null until first applied. Persisted; re-rolled by "regenerate". */
    var aiVoice by mutableStateOf<RvcVoice.Spec?>(null); private set
    /** Advanced AI: voice conversion with Seed-VC, tried before RVC when on and its model is ready. */
    var advanced by mutableStateOf(false); private set
    /** Current voice for Seed-VC (separate from RVC); null until first applied. */
    var seedVoice by mutableStateOf<SeedVoice.Spec?>(null); private set
    /**
     * False until [load] has run, since [appCtx] is set there.
     */
    fun advancedReady(): Boolean = appCtx != null && aiSupported() && SeedVcModel.ready(appCtx!!)
    fun setAdvanced(ctx: Context, on: Boolean) { load(ctx); aiOn = true; advanced = on; save(ctx) }
    fun aiReady(): Boolean = appCtx != null && aiSupported() && RvcModel.ready(appCtx!!)
    fun aiSupported(): Boolean = AiVoice.supported()
    fun setAi(ctx: Context, on: Boolean) { load(ctx); aiOn = on; save(ctx) }

    var voice by mutableStateOf<Voice?>(null); private set
    @Volatile var lastPlan: Plan? = null
    @Volatile var lastEngine: String = ""

    enum class Tone(val title: String) { LOW("Low"), MID("Medium"), HIGH("High") }

    /**
     * Age band: a pitch shift in semitones per sex, a formant factor, tilt and swing adjustments,
     * pitch tremor, tempo, breathiness and amplitude tremor.
     */
    enum class Age(
        val title: String,
        val manSemis: Double,
        val womanSemis: Double,
        val formant: Float,
        val tilt: Float,
        val swing: Float,
        val tremor: Double,
        /** Speaking-rate factor: the output is the input length divided by this. 1.0 = no change. */
        val tempo: Float,
        val breath: Float = 0f,     // blend toward phase-randomized noise of the same take
        val ampTremor: Float = 0f,  // depth of AM wobble on the finished voice
    ) {
        CHILD("Child", 0.0, 0.0, 1.00f, 0.15f, 1.12f, 0.0, 1.00f),
        YOUNG("20s", 1.5, 1.0, 1.02f, 0.15f, 1.08f, 0.0, 1.07f),
        ADULT("30–40s", 0.0, 0.0, 1.00f, 0f, 1.00f, 0.0, 1.00f),
        MIDDLE("50–60s", 0.5, -2.0, 0.985f, -0.25f, 0.92f, 0.012, 0.93f, breath = 0.10f, ampTremor = 0.03f),
        OLD("70+", 2.5, -3.5, 0.970f, -0.45f, 0.82f, 0.032, 0.84f, breath = 0.24f, ampTremor = 0.09f),
    }

    /** One disguise voice: sex, tone band, pitch [f0], body size, melody swing, brightness tilt,
     *  push direction and age band. */
    data class Voice(val woman: Boolean, val tone: Tone, val f0: Float, val body: Float,
                     val swing: Float = 1f, val tilt: Float = 0f, val dir: Int = 1,
                     val age: Age = Age.ADULT) {
        val kind: String get() = if (age == Age.CHILD) { if (woman) "Girl" else "Boy" } else if (woman) "Woman" else "Man"

        /**
         * Always 100–999, because the +1000 offsets the most negative body term. Example: f0 110,
         * body -0.8, swing 0.9 → 34100 − 800 + 87 + 1000 = 34387 → 287.
         */
        val name: String get() = "$kind · ${tone.title.lowercase(Locale.ROOT)} · #" +
            (((f0 * 10).toInt() * 31 + (body * 1000).toInt() + (swing * 97).toInt() + 1000) % 900 + 100)

        val about: String get() = listOf(
            age.title,
            if (body < 0f) "bigger" else "smaller",
            when { swing < 0.85f -> "flat"; swing > 1.2f -> "lively"; else -> "even" },
            when { tilt < -0.3f -> "dark"; tilt > 0.3f -> "bright"; else -> "clear" },
        ).joinToString(" · ")
    }

    /**
     * The AI voice's kind wins; otherwise it is derived from the DSP voice (YOUNG maps to TEEN).
     * With neither, it is MAN.
     */
    val kind: RvcVoice.Kind get() = aiVoice?.kind ?: voice?.let {
        when {
            it.age == Age.CHILD -> RvcVoice.Kind.CHILD
            it.age == Age.YOUNG -> RvcVoice.Kind.TEEN
            it.woman -> RvcVoice.Kind.WOMAN
            else -> RvcVoice.Kind.MAN
        }
    } ?: RvcVoice.Kind.MAN

    /** Set the disguised voice to a new random person of the given kind; CHILD and TEEN also set the
     *  age band. Turns the disguise on. */
    fun setKind(ctx: Context, k: RvcVoice.Kind) {
        load(ctx)
        val rnd = SecureRandom()
        val desiredWoman = when (k) {
            RvcVoice.Kind.WOMAN -> true; RvcVoice.Kind.MAN -> false
            else -> rnd.nextBoolean()
        }
        val desiredAge = when (k) {
            RvcVoice.Kind.CHILD -> Age.CHILD; RvcVoice.Kind.TEEN -> Age.YOUNG
            else -> Age.ADULT
        }
        // Teens get the high tone band; everyone else starts from the middle one.
        val ownTone = if (k == RvcVoice.Kind.TEEN) Tone.HIGH else Tone.MID
        // randomVoice always returns ADULT, so the age is set afterwards.
        voice = randomVoice(rnd, desiredWoman, ownTone).copy(age = desiredAge)
        aiVoice = RvcVoice.random(k)
        seedVoice = SeedVoice.random(k)
        if (!enabled) enabled = true
        save(ctx)
    }

    fun load(ctx: Context) {
        // Only the first call reads preferences; later calls return at once even with another
        // Context.
        if (loaded) return; loaded = true; appCtx = ctx.applicationContext
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { p ->
            aiOn = p.getBoolean("vfx_ai", true)
            aiVoice = RvcVoice.Spec.decode(p.getString("vfx_rvc", null))
            advanced = p.getBoolean("vfx_adv", false)
            seedVoice = SeedVoice.Spec.decode(p.getString("vfx_seed", null))
            // Once the RVC model is ready the AiModel files are removed; a failure there is
            // ignored.
            if (RvcModel.ready(ctx)) runCatching { if (AiModel.dir(ctx).exists()) AiModel.delete(ctx) }
            // Read before the voice below, because the re-roll path calls save(), which writes
            // [enabled] back.
            enabled = p.getBoolean("vfx_on", false)
            val f0 = p.getFloat("vfx_f0", 0f)
            val woman = p.getBoolean("vfx_woman", false)
            val tone = runCatching { Tone.valueOf(p.getString("vfx_tone", Tone.MID.name)!!) }
                .getOrDefault(Tone.MID)
            // save() writes f0 0 when there is no voice, so 0 here means none.
            voice = if (f0 <= 0f) null else {
                // A missing version counts as 1, so such records are re-rolled too. `voice` is set
                // before save() so the new voice is what gets written.
                if (p.getInt("vfx_v", 1) < VERSION) {
                    // Older saved voices are re-rolled on the same sex and tone.
                    randomVoice(SecureRandom(), woman, tone).also { voice = it; save(ctx) }
                } else Voice(woman, tone, f0, p.getFloat("vfx_body", 0.8f), p.getFloat("vfx_swing", 1f),
                    p.getFloat("vfx_tilt", 0f), p.getInt("vfx_dir", 1),
                    runCatching { Age.valueOf(p.getString("vfx_age", Age.ADULT.name)!!) }
                        .getOrDefault(Age.ADULT))
            }
        }
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        load(ctx); enabled = on; if (on && voice == null) regenerate(ctx); save(ctx)
    }

    /** New voice, keeping sex, tone and age unless given, that differs audibly from the current one;
     *  also rolls new AI voices of the same kind. */
    fun regenerate(ctx: Context, woman: Boolean? = null, tone: Tone? = null): Voice {
        load(ctx)
        val old = voice
        val nextWoman = woman ?: old?.woman ?: SecureRandom().nextBoolean()
        val nextTone = tone ?: old?.tone ?: Tone.MID
        val rnd = SecureRandom()
        var next = randomVoice(rnd, nextWoman, nextTone).copy(age = old?.age ?: Age.ADULT)
        var guard = 0
        // Re-draws only while sex and tone are unchanged and the new pitch is within 6 Hz with the
        // same body sign. After at most 19 re-draws the last draw is kept.
        while (old != null && old.woman == nextWoman && old.tone == nextTone &&
            kotlin.math.abs(next.f0 - old.f0) < 6f && (next.body > 0f) == (old.body > 0f) && ++guard < 20)
            next = randomVoice(rnd, nextWoman, nextTone).copy(age = old.age)
        voice = next
        aiVoice = RvcVoice.random(aiVoice?.kind ?: kind)   // new identity (RVC), same kind
        seedVoice = SeedVoice.random(seedVoice?.kind ?: kind)
        save(ctx); return next
    }

    /**
     * With no voice yet, a man's MID voice is drawn before the age is set.
     */
    fun setAge(ctx: Context, a: Age) { load(ctx); voice = (voice ?: randomVoice(SecureRandom(), false, Tone.MID)).copy(age = a); save(ctx) }

    private fun save(ctx: Context) { val v = voice; ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean("vfx_on", enabled).putInt("vfx_v", VERSION).putFloat("vfx_f0", v?.f0 ?: 0f).putBoolean("vfx_woman", v?.woman ?: false)
        .putString("vfx_tone", (v?.tone ?: Tone.MID).name).putFloat("vfx_body", v?.body ?: 0f)
        .putFloat("vfx_swing", v?.swing ?: 1f).putFloat("vfx_tilt", v?.tilt ?: 0f).putInt("vfx_dir", v?.dir ?: 1)
        .putString("vfx_age", (v?.age ?: Age.ADULT).name).putBoolean("vfx_ai", aiOn)
        .putString("vfx_rvc", aiVoice?.encode()).putBoolean("vfx_adv", advanced)
        .putString("vfx_seed", seedVoice?.encode())
        .apply() }

    // Pitch bands (Hz) per sex × tone.
    private fun range(woman: Boolean, tone: Tone): ClosedFloatingPointRange<Float> = when {
        // A woman's LOW band starts where a man's HIGH band ends, at 160 Hz.
        !woman && tone == Tone.LOW -> 80f..95f
        !woman && tone == Tone.MID -> 105f..125f
        !woman                     -> 135f..160f
        tone == Tone.LOW           -> 160f..185f
        tone == Tone.MID           -> 195f..225f
        else                       -> 235f..270f
    }

    /**
     * Draws a random voice: a pitch inside the band for [woman] × [tone], plus body size, swing,
     * tilt and direction. Nothing here is derived from the speaker's own pitch.
     */
    fun randomVoice(r: Random, woman: Boolean, tone: Tone): Voice {
        val rg = range(woman, tone)
        val f0 = rg.start + r.nextFloat() * (rg.endInclusive - rg.start)
        // body size: magnitude 0.6–1 with either sign, never near zero
        val body = (if (r.nextBoolean()) 1f else -1f) * (0.6f + r.nextFloat() * 0.4f)
        // Swing is melody contrast (flat or lively), tilt is brightness; both stay clearly away from neutral.
        val swing = if (r.nextBoolean()) r.nextFloat() * 0.08f + 0.86f else r.nextFloat() * 0.1f + 1.08f
        val tilt = (if (r.nextBoolean()) 1f else -1f) * (0.3f + r.nextFloat() * 0.7f)
        return Voice(woman, tone, f0, body, swing, tilt, if (r.nextBoolean()) 1 else -1)
    }

    // ---- Survey the speaker: voiced-frame fundamentals via AMDF (time domain — no FFT needed) ----

    class Plan(val src: Float, val target: Float, val formant: Float) {
        override fun toString() = "src ${src.toInt()} Hz → ${target.toInt()} Hz, formants ×${"%.2f".format(formant)}"
    }

    /** Median pitch (Hz) of the voiced frames — the user's own speaking pitch (calibration baseline). */
    fun speakingPitch(x: FloatArray, rate: Int): Float? {
        val per = pitchTrack(x, rate).filter { it > 0 }
        if (per.size < 8) return null
        // At 48 kHz a median period of 400 samples is 120 Hz. Fewer than 8 voiced frames (80 ms)
        // give null.
        return rate / per.sorted()[per.size / 2].toFloat()
    }

    /**
     * Turn the speaker's own average pitch [src] into a target pitch and formant ratio for [v].
     * Children get a fixed band above the adult ones; adults get [v]'s pitch, pushed away from the
     * speaker when [push] is set and the two are too close, shifted by the age band and clamped to
     * the sex's range.
     */
    fun plan(src: Float, v: Voice, push: Boolean = true): Plan {
        // Speakers at or above 158 Hz count as the higher side; this flag is compared with
        // [Voice.woman] below.
        val neutral = src >= 158f
        if (v.age == Age.CHILD) {
            val rg = range(v.woman, v.tone)
            val p = ((v.f0 - rg.start) / (rg.endInclusive - rg.start)).coerceIn(0f, 1f)
            val bandHz = if (v.woman) 250f else 230f
            val stepHz = when (v.tone) { Tone.LOW -> 0f; Tone.MID -> 25f; Tone.HIGH -> 50f }
            val ratio = if (neutral) 1.15f else 1.3f
            // Example: a woman's MID voice with f0 at the band's middle gives 250 + 25 + 15 = 290
            // Hz. The formant is 1.3 (1.15 for a speaker at or above 158 Hz), moved ±3 % by body.
            return Plan(src, bandHz + stepHz + p * 30f, ratio * (1f + v.body * 0.03f))
        }
        // Same side as the speaker and within 4.5 semitones: move 4.5 semitones away in the tone's direction.
        val semis = 12.0 * ln(v.f0.toDouble() / src.toDouble()) / ln(2.0)
        var f0 = v.f0
        if (push && v.woman == neutral && kotlin.math.abs(semis) < 4.5) {
            val dir = when (v.tone) { Tone.LOW -> -1; Tone.MID -> v.dir; Tone.HIGH -> 1 }
            // 4.5 semitones is ×1.297, so src 110 Hz goes down to about 84.8 Hz or up to about
            // 142.7 Hz.
            f0 = (src.toDouble() * 2.0.pow(dir * 4.5 / 12.0)).toFloat()
        }
        val ageShift = if (v.woman) v.age.womanSemis else v.age.manSemis
        val (lo, hi) = if (v.woman) 150f to 300f else 70f to 180f
        // The age shift is applied after the push and then clamped, so a man's voice always ends
        // in 70–180 Hz and a woman's in 150–300 Hz.
        val target = (f0 * 2.0.pow(ageShift / 12.0).toFloat()).coerceIn(lo..hi)
        // A woman's voice from a lower speaker gets ×1.2 (±4 % by body), and a man's voice from a
        // higher speaker gets ×0.83. Same side gets 1 ± 0.08–0.14 by body size: body 0.8 gives
        // 1.11, body -0.8 gives 0.89.
        val formant = if (v.woman && !neutral) (1f + v.body * 0.04f) * 1.2f
            else if (v.woman || !neutral) 1f + kotlin.math.sign(v.body) * (0.08f + 0.06f * ((kotlin.math.abs(v.body) - 0.6f) / 0.4f).coerceIn(0f, 1f))
            else (1f + v.body * 0.04f) * 0.83f
        return Plan(src, target, formant * v.age.formant)
    }

    @Volatile var lastDurationMs: Long = 0L

    /** Disguise [x]: Advanced AI (Seed-VC) first, then AI (RVC), then the DSP [shape] as fallback.
     *  [onStage] receives progress text. */
    fun disguise(x: FloatArray, rate: Int, v: Voice, onStage: (String) -> Unit = DisguiseNoopStage): FloatArray {
        // Under 100 ms of audio is returned unchanged.
        if (x.size < rate / 10) return x                       // too short to analyse → verbatim
        val ctx = appCtx
        if (aiOn && advanced && ctx != null && aiSupported() && SeedVcModel.ready(ctx)) {
            // First use rolls a Seed-VC voice of the current [kind] and persists it.
            val spec = seedVoice ?: SeedVoice.random(kind).also { seedVoice = it; save(ctx) }
            val t0 = System.currentTimeMillis()
            onStage("Changing the voice (Advanced AI)…")
            // A failure falls through to RVC and then to DSP. Cancellation is rethrown rather than
            // treated as a failure.
            val r = runCatching { SeedVoice.revoice(ctx, x, rate, spec, onProgress = AdvancedAiProgress(onStage)) }
                .getOrElse { if (it is CancellationException) throw it; Log.w("LeonVoice", "Advanced AI voice failed: $it"); null }
            if (r != null) { lastEngine = "seedvc ${spec.name} ${System.currentTimeMillis() - t0} ms for ${x.size * 1000L / rate} ms"; return r }
        }
        if (aiOn && ctx != null && aiSupported() && RvcModel.ready(ctx)) {
            val spec = aiVoice ?: RvcVoice.random(kind).also { aiVoice = it; save(ctx) }
            val t0 = System.currentTimeMillis()
            onStage("Changing the voice (AI)…")
            val r = runCatching { RvcVoice.revoice(ctx, x, rate, spec,
                AiProgress(onStage)) }
                .getOrElse { if (it is CancellationException) throw it; Log.w("LeonVoice", "AI voice failed: $it"); null }
            if (r != null) { lastEngine = "rvc ${spec.name} ${System.currentTimeMillis() - t0} ms for ${x.size * 1000L / rate} ms"; return r }
        }
        val t0 = System.currentTimeMillis()
        onStage("Changing the voice…")
        // [ref] is the input, so the DSP output keeps the take's loudness.
        return shape(x, rate, v, ai = false, ref = x).also { lastEngine = "${if (NativeVoice.ok) "signalsmith" else "psola"} ${System.currentTimeMillis() - t0} ms for ${x.size * 1000L / rate} ms" }
    }

    /** Encode [samples] next to [original] (Opus in .ogg on API 29+, AAC in .m4a before). Runs off-main. */
    suspend fun save(samples: FloatArray, rate: Int, original: File): File = withContext(Dispatchers.Default) {
        val out = encode(Pcm(samples, rate), original.parentFile ?: original)
        lastDurationMs = samples.size * 1000L / rate
        return@withContext out
    }

    /** Decode a recorded voice note, disguise it and encode the result next to it. Runs off-main. */
    suspend fun applyTo(file: File, v: Voice, onStage: (String) -> Unit = ApplyToNoopStage): File = withContext(Dispatchers.Default) {
        if (file.extension == "ogg") return@withContext file   // already an encoded note
        val pcm = decode(file)
        val shaped = disguise(pcm.samples, pcm.rate, v, onStage)
        lastDurationMs = shaped.size * 1000L / pcm.rate
        return@withContext encode(Pcm(shaped, pcm.rate), file.parentFile ?: file)
    }

    /** A take held for review before it is sent. */
    class Review(val file: File, val send: (File, Long?) -> Unit)
    /** The take the user is reviewing. */
    var review by mutableStateOf<Review?>(null)

    /** The user finished dictating. If [askReview] was called within the last 5 s the take is held in
     *  [review]; otherwise it is disguised (when enabled) and handed to [send], with the new duration
     *  when the age band changed the tempo. */
    suspend fun deliver(ctx: Context, file: File, onStage: (String) -> Unit = DeliverNoopStage, send: (File, Long?) -> Unit) {
        load(ctx)
        // One review request covers one delivery: the 5 s window is read and then cleared.
        val askable = SystemClock.elapsedRealtime() - reviewAskedAt < 5_000
        reviewAskedAt = 0
        if (askable) { review = Review(file, send); return }
        val v = voice
        if (!enabled || v == null) { send(file, null); return }
        onStage("Changing the voice…")
        val disguised = disguiseRecording(onStage, file, v)
        RvcVoice.unload(); SeedVoice.unload()
        // A new duration is passed only when a new file was made and the age band changed the
        // tempo; otherwise null.
        send(disguised, if (disguised != file && v.age.tempo != 1f) lastDurationMs else null)
    }
    private var reviewAskedAt = 0L
    /** Call when the user released the button; the next delivery then goes to review first. */
    fun askReview() { reviewAskedAt = SystemClock.elapsedRealtime() }

    /** 64-bit seed mixed from the voice's parameters. */
    private fun seedOf(v: Voice) = (java.lang.Float.floatToIntBits(v.f0).toLong() shl 32) xor
        java.lang.Float.floatToIntBits(v.body).toLong() xor
        (java.lang.Float.floatToIntBits(v.swing).toLong() shl 7) xor (if (v.woman) 0x5bd1e995L else 0L)

    /** The DSP shaping (formant + pitch shift following the speaker's smoothed melody, tempo, breath,
     *  tremor, tilt, level). When [ai] is true the plan is not pushed and only the age sets the formant.
     *  [ref] is what the result is loudness-matched to. */
    private fun shape(x: FloatArray, rate: Int, v: Voice, ai: Boolean, ref: FloatArray): FloatArray {
        var src = x
        // Falls back to 130 Hz when fewer than 8 voiced frames are found.
        val hz = speakingPitch(x, rate) ?: 130f
        val basePlan = plan(hz, v, !ai)
        // With [ai] the push is off and the formant comes only from age: 1.12 for CHILD, 1.0
        // otherwise.
        val plan = if (ai) Plan(basePlan.src, basePlan.target, formant = if (v.age == Age.CHILD) 1.12f else 1.0f) else basePlan
        lastPlan = plan; val formant = plan.formant

        val a = v.age
        // OLD's tempo of 0.84 turns 10 s into about 11.9 s.
        val outLen = (x.size / a.tempo).toInt()
        // A data-class hashCode depends only on its fields, so the same voice draws the same
        // tremor phases and breath noise on every take.
        val rnd = Random(v.hashCode().toLong())   // same voice → same random choices
        // Exponent applied to the speaker's melody around their own pitch: >1 livelier, <1 flatter.
        val identityVariation = (v.swing.coerceIn(0.85f, 1.2f) * a.swing * (if (v.woman) 1.06f else 1f)).toDouble()
        val tremblePhase = rnd.nextDouble() * 2 * PI
        val holdFrames = rate / 100          // 10 ms pitch frames
        val rawPer = pitchTrack(x, rate)
        val melodyHz = smoothMelody(rawPer, rate, hz)
        // Per-frame pitch ratio: target pitch following the speaker's melody, plus the age band's tremor.
        val ratios = FloatArray(rawPer.size) { i ->
            val m = melodyHz[i]
            // The speaker's melody is kept as a shape around [hz], raised to [identityVariation].
            // Target 200 Hz, a frame 10 % above hz and exponent 1.1 give 200 × 1.1^1.1 ≈ 222 Hz.
            var want = plan.target * (m / hz).pow(identityVariation)
            if (a.tremor > 0.0) {
                // Two wobbles at 4.7 Hz and 6.3 Hz (i counts 10 ms frames), weighted 0.65/0.35. At
                // OLD's 0.032 depth the pitch swings by up to ±3.2 %.
                want *= 1 + a.tremor * (sin(2 * PI * 4.7 * i / 100.0 + tremblePhase) * 0.65 +
                    sin(2 * PI * 6.3 * i / 100.0 + 2 * tremblePhase) * 0.35)
            }
            (want / m).coerceIn(0.45, 2.9).toFloat()
        }
        var shaped = if (NativeVoice.ok) {
            NativeVoice.shift(x, rate, ratios, holdFrames, formant, hz, a.tempo)
        } else {
            // Reading the take at [formant] speed moves pitch and formants alike by [formant].
            // Dividing each pitch ratio by [formant] below takes the pitch part back out, and
            // psola restores [outLen], so only the formants stay moved.
            if (kotlin.math.abs(formant - 1f) >= 1e-3f) src = stretchRead(x, formant)
            psola(src, rate, outLen, ShapeOutput(a, holdFrames, ratios, formant))
        }
        // Order matters: effects come first, then tilt, and loudness matching last, so the final
        // level and the 0.97 peak cap apply to the finished signal.
        if (a.breath > 0f) shaped = breathe(shaped, a.breath, rnd)
        if (a.ampTremor > 0f) {
            val phase = rnd.nextDouble() * 2 * PI
            val base = shaped
            shaped = FloatArray(base.size) { i ->
                val t = i / rate.toDouble()
                base[i] * (1 + a.ampTremor * (sin(2.0 * PI * 4.9 * t + phase) * 0.6 + sin(t * 2.0 * PI * 6.1 + 2 * phase) * 0.4)).toFloat()
            }
        }
        shaped = tilt(shaped, (v.tilt * 0.6f + a.tilt).coerceIn(-1f, 1f))       // brightness
        return matchLoudness(shaped, ref)
    }

    /** Smooth one 100 Hz pitch contour (Hz). Unvoiced holes take the nearer voiced neighbour; leading and
     *  trailing silence inherit their only neighbour; audio with no voiced frame gets [fallback]. Then a
     *  9-frame median in log pitch followed by a 9-frame mean. */
    fun smoothMelody(per: IntArray, rate: Int, fallback: Float): DoubleArray {
        val raw = DoubleArray(per.size) { if (per[it] > 0) rate.toDouble() / per[it] else 0.0 }
        val filled = raw.copyOf()
        var lastVoiced = -1
        for (i in filled.indices) {
            if (filled[i] > 0) {
                if (lastVoiced < 0) for (j in 0 until i) filled[j] = filled[i]
                else for (j in lastVoiced + 1 until i) filled[j] = if (i - j < j - lastVoiced) filled[i] else filled[lastVoiced]
                lastVoiced = i
            }
        }
        if (lastVoiced < 0) return DoubleArray(raw.size) { fallback.toDouble() }
        for (j in lastVoiced + 1 until filled.size) filled[j] = filled[lastVoiced]
        // Median and mean run on log pitch, so the result is a geometric mean and an octave jump
        // up weighs as much as one down.
        val logged = DoubleArray(filled.size) { ln(filled[it]) }
        // Nine frames centred on i, fewer at the edges; with an even count the upper middle is
        // taken.
        val median = DoubleArray(logged.size) { i -> (maxOf(0, i - 4)..minOf(logged.lastIndex, i + 4)).map { logged[it] }.sorted().let { it[it.size / 2] } }
        // Centered mean of the median: the median removes stray octave marks, the mean smooths the steps.
        return DoubleArray(median.size) { i ->
            var sum = 0.0
            var count = 0
            for (j in maxOf(0, i - 4)..minOf(median.lastIndex, i + 4)) {
                sum += median[j]
                count++
            }
            exp(sum / count)
        }
    }

    /** Breathiness: noise with the take's own short-time magnitude spectrum and random phases
     *  (2048-point frames, hop 512, Hann window), mixed in by [amount]. */
    fun breathe(x: FloatArray, amount: Float, rnd: Random): FloatArray {
        val n = 2048
        val half = n / 2
        // Periodic Hann over 2048 points, applied before the FFT and again after the inverse. At
        // hop 512 (75 % overlap) the squared windows sum to 4 × 3/8 = 1.5, which is why each
        // output frame is divided by 1.5.
        val win = DoubleArray(n) { 0.5 - 0.5 * cos(2 * PI * it / n) }
        val noise = FloatArray(x.size)
        val re = DoubleArray(n)
        val im = DoubleArray(n)
        // Starting half a frame before zero gives the first samples the same overlap count as the
        // middle.
        var start = -half
        while (start < x.size) {
            for (k in 0 until n) {
                val i = start + k
                re[k] = if (i in x.indices) x[i] * win[k] else 0.0
                im[k] = 0.0
            }
            fft(re, im)
            // Keep each bin's magnitude, draw a new phase, mirror to keep the signal real.
            for (k in 0..half) {
                val mag = sqrt(re[k] * re[k] + im[k] * im[k])
                val phase = rnd.nextDouble() * 2 * PI
                re[k] = cos(phase) * mag
                im[k] = mag * sin(phase)
                if (k in 1 until half) {
                    re[n - k] = re[k]
                    im[n - k] = -im[k]
                }
            }
            // The DC and Nyquist bins have no mirror partner, so they are forced real to keep the
            // spectrum Hermitian.
            im[0] = 0.0
            im[half] = 0.0
            ifft(re, im)
            for (k in 0 until n) {
                val i = start + k
                if (i in noise.indices) noise[i] += (re[k] * win[k] / 1.5).toFloat()
            }
            start += 512
        }
        // Dry level drops by half of [amount]. For OLD (0.24) the voice is scaled by 0.88 and the
        // noise is added at 0.24.
        return FloatArray(x.size) { x[it] * (1f - 0.5f * amount) + noise[it] * amount }
    }

    /** Brightness tilt: add a fraction of the first difference — `t` in -1..1 → 0.30·t. */
    fun tilt(x: FloatArray, t: Float): FloatArray {
        if (kotlin.math.abs(t) < 0.05f) return x
        // t = 1 adds 30 % of the first difference (brighter); t = -1 subtracts it (darker).
        val k = t * 0.3f
        return FloatArray(x.size) { val c = x[it]; val p = if (it > 0) x[it - 1] else 0f; c + k * (c - p) }
    }

    /** Fractional-read time-stretch by linear interpolation; the output is `x.size / ratio` samples. */
    fun stretchRead(x: FloatArray, ratio: Float): FloatArray {
        val outLen = (x.size / ratio).toInt()
        return FloatArray(outLen) { i ->
            val pos = i * ratio; val p = pos.toInt().coerceAtMost(x.size - 1)
            val p1 = (p + 1).coerceAtMost(x.size - 1); val frac = pos - p
            x[p] * (1f - frac) + x[p1] * frac
        }
    }

    /** Per 10 ms frame the voiced-pitch period in source samples (0 = unvoiced/silence). Works on a copy
     *  decimated to about 8 kHz with a cumulative-mean-normalized difference function (65–400 Hz),
     *  skips frames below 5 % of the loudest frame's RMS, and ends with a 3-frame median. */
    fun pitchTrack(x: FloatArray, rate: Int): IntArray {
        val dec = (rate / 8000).coerceAtLeast(1)
        val srd = rate / dec
        val nd = x.size / dec
        // Box-average decimation; the last x.size % dec samples are dropped.
        val xd = FloatArray(nd) { var s = 0f; for (j in 0 until dec) s += x[it * dec + j]; s / dec }
        val frame = rate / 100                      // 10 ms pitch hop (source samples)
        val numFrames = x.size / frame + 1
        // At 48 kHz: dec 6, srd 8000, win 320 samples, lags 20..123 (400..65 Hz). At 44.1 kHz dec
        // is 5 and srd 8820.
        val win = srd / 25                          // 40 ms analysis window
        val minLag = srd / 400                      // 400 Hz max f0
        val maxLag = srd / 65                       // 65 Hz min f0

        val rms = FloatArray(numFrames)
        var peak = 0f
        for (j in 0 until numFrames) {
            val p = j * frame / dec
            val half = win / 2
            val b0 = (p - half).coerceAtLeast(0)
            val b1 = (p + half).coerceAtMost(nd)
            var e = 0f
            var n = 0
            for (i in b0 until b1) { e += xd[i] * xd[i]; n++ }
            val r = sqrt(e / n.coerceAtLeast(1))
            peak = maxOf(peak, r)
            rms[j] = r
        }

        val d = FloatArray(maxLag + 1)
        val per = IntArray(numFrames)
        for (j in 0 until numFrames) {
            val b0 = j * frame / dec - win / 2
            // Frames whose window would start before zero stay unvoiced, which is the first 20 ms.
            if (b0 < 0) continue
            val b1 = b0 + win
            // Frames whose window plus [maxLag] would run past the end stay 0 (unvoiced), as do
            // frames below 5 % of the loudest frame. At 8 kHz that covers about the last 35 ms.
            if (b1 + maxLag >= nd || rms[j] < 0.05f * peak) continue
            var cum = 0f
            for (lag in 1..maxLag) {
                var s = 0f
                for (i in b0 until b1) { val dv = xd[i] - xd[i + lag]; s += dv * dv }
                cum += s
                // d'(lag) = d(lag)·lag / Σd(1..lag), so d' is about 1 where there is no
                // periodicity and dips toward 0 at the period. Lags below [minLag] are computed
                // only to build the running sum.
                d[lag] = if (cum > 0f) s * lag / cum else 1f   // cumulative-mean-normalized AMDF
            }
            // First lag under 0.15, slid down to its local minimum.
            var bestLag = -1
            for (lag in minLag..maxLag) {
                if (d[lag] < 0.15f) {
                    bestLag = lag
                    // Slides to the bottom of the dip so the period is not taken on its falling
                    // edge.
                    while (bestLag + 1 <= maxLag && d[bestLag + 1] < d[bestLag]) bestLag++
                    break
                }
            }
            // Otherwise the global minimum, if it is good enough.
            if (bestLag < 0) {
                var minAt = minLag
                for (lag in minLag..maxLag) if (d[lag] < d[minAt]) minAt = lag
                // The fallback uses a looser 0.3 bound; above it the frame stays unvoiced.
                if (d[minAt] < 0.3f) bestLag = minAt
            }
            // Converts back to source samples. Lag 67 at 8 kHz × dec 6 = 402 samples at 48 kHz,
            // about 119 Hz.
            if (bestLag > 0) per[j] = bestLag * dec
        }
        val out = per.copyOf()
        for (i in 1 until numFrames - 1) {
            // Median of three: the expression yields the middle of per[i-1], per[i] and per[i+1].
            // It reads the unfiltered [per], so one frame's result never feeds the next, and the
            // first and last frames keep their raw value.
            out[i] = maxOf(minOf(per[i - 1], per[i]), minOf(maxOf(per[i - 1], per[i]), per[i + 1]))
        }
        return out
    }

    private class Mark(val pos: Int, val period: Int, val voiced: Boolean)

    /** Pitch marks: in voiced frames the local maximum near one period ahead (±period/6 once voiced);
     *  unvoiced frames advance in fixed 10 ms steps. */
    private fun marks(y: FloatArray, rate: Int): List<Mark> {
        val per = pitchTrack(y, rate); val step = rate / 100
        val out = ArrayList<Mark>(); var pos = 0; var wasVoiced = false
        while (pos < y.size) {
            val pi = pos / step; val p = if (pi in per.indices) per[pi] else 0
            if (p > 0) {
                var e = pos; var best = -Float.MAX_VALUE
                // The first voiced mark searches a full period ahead. Later ones search only
                // ±period/6 around one period after the previous mark.
                val lo = if (wasVoiced) pos - p / 6 else pos
                val hi = if (wasVoiced) pos + p / 6 else pos + p
                var j = lo.coerceAtLeast(0)
                while (j < hi.coerceAtMost(y.size)) { if (y[j] > best) { best = y[j]; e = j }; j++ }
                if (out.isNotEmpty() && e <= out.last().pos) e = out.last().pos + 1   // keep marks strictly increasing
                out += Mark(e, p, true); pos = e + p; wasVoiced = true
            } else { out += Mark(pos, step, false); pos += step; wasVoiced = false }
        }
        return out
    }

    /** Pitch-synchronous overlap-add (Hann, 2 periods). `ratio(period, outPos)` is the pitch ratio at
     *  output position `outPos` (voiced marks advance the output by `period / ratio`); `gain` scales
     *  voiced grains. [outLen] different from `y.size` also stretches time. */
    fun psola(
        y: FloatArray,
        rate: Int,
        outLen: Int,
        ratio: (period: Int, outPos: Double) -> Double,
        gain: () -> Float = PsolaUnitFactor,
    ): FloatArray {
        val marks = marks(y, rate)
        val out = FloatArray(outLen); val wsum = FloatArray(outLen)
        if (marks.isEmpty()) return out
        val scale = outLen.toDouble() / y.size
        var t = 0.0; var m = 0
        while (t < outLen) {
            val target = t / scale
            // Marks are position-ordered, so walk forward to the closest one.
            while (m + 1 < marks.size && kotlin.math.abs(marks[m + 1].pos - target) <= kotlin.math.abs(marks[m].pos - target)) m++
            val mk = marks[m]
            val period = mk.period
            // Each grain is two source periods, centred on the mark and placed centred on t.
            val len = 2 * period
            val o0 = t.toInt()
            val gainAt = if (mk.voiced) gain() else 1f
            for (k in 0 until len) {
                val oi = o0 - period + k
                val si = mk.pos - period + k
                if (oi in 0 until outLen && si in y.indices) {
                    val w = (0.5 - 0.5 * cos(2 * PI * k / len)).toFloat()
                    out[oi] += y[si] * w * gainAt; wsum[oi] += w
                }
            }
            // [ratio] receives the output position t.
            val r = if (mk.voiced) ratio(period, t) else 1.0
            // Voiced grains are laid one target period apart. A 400-sample period at ratio 1.5
            // advances 266.7 samples, raising pitch 1.5×. Unvoiced marks advance by their own 10
            // ms step, so noise keeps its spacing.
            t += if (mk.voiced) period / r else period.toDouble()   // voiced: advance output by target period
        }
        // Only positions covered by more than one unit of window weight are normalized. Thinner
        // edges keep their taper rather than being boosted.
        for (i in out.indices) if (wsum[i] > 1f) out[i] /= wsum[i]
        return out
    }

    /** RMS loudness matching: scale [x] so its RMS equals [ref]'s, lowered if needed so the peak
     *  stays at or below 0.97. */
    fun matchLoudness(x: FloatArray, ref: FloatArray): FloatArray {
        fun rms(a: FloatArray): Double {
            var s = 0.0; for (v in a) s += v * v; return Math.sqrt(s / a.size.coerceAtLeast(1))
        }
        // Near-silent input is returned unscaled rather than boosted by a huge gain.
        val r0 = rms(x); if (r0 < 1e-6) return x
        var g = (rms(ref) / r0).toFloat()
        var peak = 0f; for (v in x) peak = maxOf(peak, kotlin.math.abs(v))
        if (peak * g > 0.97f) g = 0.97f / peak   // never clip the delivered signal
        return FloatArray(x.size) { x[it] * g }
    }

    // ---- Local recording decode (to mono float) + delivery encode (Opus or AAC) ----

    class Pcm(val samples: FloatArray, val rate: Int)

    fun decode(file: File): Pcm {
        val ex = MediaExtractor(); ex.setDataSource(file.absolutePath)
        /**
         * Takes the first audio track; first{} throws NoSuchElementException when there is none.
         */
        val tr = (0 until ex.trackCount).first { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
        ex.selectTrack(tr); val fmt = ex.getTrackFormat(tr)
        val dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
        dec.configure(fmt, null, null, 0); dec.start()
        var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val pcm = ByteArrayOutputStream(); val info = MediaCodec.BufferInfo(); var eos = false
        try {
            while (true) {
                if (!eos) {
                    val ii = dec.dequeueInputBuffer(10_000)
                    if (ii >= 0) { val b = dec.getInputBuffer(ii)!!; val n = ex.readSampleData(b, 0)
                        if (n < 0) { dec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); eos = true }
                        else { dec.queueInputBuffer(ii, 0, n, ex.sampleTime, 0); ex.advance() } }
                }
                val oi = dec.dequeueOutputBuffer(info, 10_000)
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's output format may differ from the container's; the rate and
                    // channel count used below come from here.
                    val f2 = dec.outputFormat; rate = f2.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = f2.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }
                else if (oi >= 0) {
                    val b = dec.getOutputBuffer(oi)!!; val chunk = ByteArray(info.size)
                    b.position(info.offset); b.get(chunk); pcm.write(chunk); dec.releaseOutputBuffer(oi, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally { dec.stop(); dec.release(); ex.release() }
        /**
         * Decoder output is read as 16-bit little-endian PCM. Channels are averaged to mono, and
         * dividing by 32768 maps to ±1.
         */
        val sh = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val n = sh.remaining(); val ch = channels.coerceAtLeast(1); val frames = n / ch
        return Pcm(FloatArray(frames) { val f = it * ch; var m = 0f; for (c in 0 until ch) m += sh.get(f + c).toFloat(); (m / ch) / 32768f }, rate)
    }


    fun encode(pcm: Pcm, dir: File): File {
        // Opus-in-Ogg needs API 29; older devices get AAC in .m4a at the input rate.
        val opus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        dir.mkdirs()
        val out = File(dir, "voice-${System.currentTimeMillis()}.${if (opus) "ogg" else "m4a"}")
        val mime = if (opus) MediaFormat.MIMETYPE_AUDIO_OPUS else MediaFormat.MIMETYPE_AUDIO_AAC
        val encRate = if (opus) 48000 else pcm.rate
        val src = if (opus && pcm.rate != encRate) resample(pcm.samples, pcm.rate, encRate) else pcm.samples
        val fmt = MediaFormat.createAudioFormat(mime, encRate, 1).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, if (opus) 24_000 else 32_000)
            if (!opus) setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        }
        val codec = MediaCodec.createEncoderByType(mime); codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); codec.start()
        val muxer = MediaMuxer(out.absolutePath, if (opus) MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val info = MediaCodec.BufferInfo(); var track = -1
        var pos = 0; var inEos = false
        try {
            while (true) {
                if (!inEos) {
                    val ii = codec.dequeueInputBuffer(10_000)
                    if (ii >= 0) { val b = codec.getInputBuffer(ii)!!.order(ByteOrder.LITTLE_ENDIAN); b.clear()
                        // At most 960 samples per buffer at 48 kHz (20 ms), and no more than the
                        // buffer holds as 16-bit.
                        val n = minOf(b.capacity() / 2, minOf(src.size - pos, encRate / 50))   // ~20 ms blocks
                        if (n <= 0) { codec.queueInputBuffer(ii, 0, 0, pos * 1_000_000L / encRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true }
                        else { for (i in 0 until n) b.putShort((src[pos + i].coerceIn(-1f, 1f) * 32767).toInt().toShort()); codec.queueInputBuffer(ii, 0, n * 2, pos * 1_000_000L / encRate, 0); pos += n } }
                }
                val oi = codec.dequeueOutputBuffer(info, 10_000)
                // The muxer starts only once the encoder reports its format. Until then [track] is
                // -1 and output is not written.
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { track = muxer.addTrack(codec.outputFormat); muxer.start() }
                else if (oi >= 0) { val b = codec.getOutputBuffer(oi)!!
                    // Codec-config buffers are skipped; the format given to addTrack carries that
                    // data.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && track >= 0) muxer.writeSampleData(track, b, info)
                    codec.releaseOutputBuffer(oi, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break }
            }
        } finally { codec.stop(); codec.release(); if (track >= 0) muxer.stop(); muxer.release() }
        return out
    }

    private fun resample(x: FloatArray, from: Int, to: Int): FloatArray {
        // The Long product avoids Int overflow on long takes. 16 kHz → 48 kHz reads a third of a
        // sample per output sample.
        val n = (x.size.toLong() * to / from).toInt(); val step = from.toDouble() / to
        return FloatArray(n) { val pos = it * step; val p = pos.toInt().coerceAtMost(x.size - 1); val p1 = (p + 1).coerceAtMost(x.size - 1); val f = (pos - p).toFloat(); x[p] * (1 - f) + x[p1] * f }
    }

    internal var track: AudioTrack? = null
    var previewing by mutableStateOf<String?>(null); internal set   // tag of the preview that is playing

    // ---- Audition ----

    /** Play [samples] once; [previewing] holds [tag] until playback ends or [stopPreview]. */
    fun preview(samples: FloatArray, rate: Int, tag: String) {
        stopPreview()
        if (samples.isEmpty()) return
        val pcm = ShortArray(samples.size) { (samples[it].coerceIn(-1f, 1f) * 32767).toInt().toShort() }
        val t = AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size * 2).build()
        // The MODE_STATIC buffer is sized to the data. The marker on the last frame fires the
        // end-of-playback callback.
        t.write(pcm, 0, pcm.size); t.setNotificationMarkerPosition(pcm.size - 1)
        t.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            override fun onMarkerReached(tr: AudioTrack?) { stopPreview() }
            override fun onPeriodicNotification(tr: AudioTrack?) {}
        })
        t.play(); track = t; previewing = tag
    }
    fun stopPreview() {
        val t = track ?: return
        // Cleared before stopping, so a second call returns at once.
        track = null; previewing = null
        try { t.stop(); t.release() } catch (e: Exception) {
            // already stopped or released
        }
    }

}
