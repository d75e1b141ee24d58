/*
 * Shows a full-screen dialog that records up to 15 s of mic audio, runs it through several bundled
 * voice models and lets the user play each result. VoiceLabPage keeps the recording flag, the
 * captured samples and the key of what is playing as remembered MutableState holders. It passes
 * those holders, not plain values, to helper factories such as recordToggle, replayAll and
 * playOriginalToggle. runAll works through the five LabResult rows in order on one coroutine: it
 * checks each model's files, converts on Dispatchers.Default, then calls afterConvert for that
 * index. RvcVoices is an extra section, shown only when VoiceLab.hasRvcBase is true, that reuses
 * one prepared input per recording to synthesise random speaker mixes.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.leoncommunity.media.AiModel
import com.example.leoncommunity.media.AiVoice
import com.example.leoncommunity.media.RvcVoice
import com.example.leoncommunity.media.RvcVoice.Kind
import com.example.leoncommunity.media.VoiceLab
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.surfaceVariantDark
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Random

/**
 * Voice Lab — record one sentence, then run it through every voice model the app bundles and
 * hear them side by side on this phone.
 */

// Accent colours for this screen.
private val LMint = Color(0xFF34D399)
private val LAmber = Color(0xFFFBBF24)

/**
 * Entry point for the Voice Lab dialog; onBack is used both for the top bar's back action and for
 * dismissing the dialog.
 */
@Composable
fun VoiceLabPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The holder is kept next to its delegated var so it can be passed to helpers that read or set
    // the flag outside this composable.
    val recordingState = remember { mutableStateOf(false) }
    var recording by recordingState
    // Copied from recorder.seconds() every 100 ms, only while recording; it keeps its last value
    // after capture stops.
    var seconds by remember { mutableStateOf(0f) }
    val inputState = remember { mutableStateOf<FloatArray?>(null) }
    var input by inputState
    // Key of the clip now playing, or null; "orig" marks the user's own recording, which drives
    // the Original button's icon.
    val playingState = remember { mutableStateOf<String?>(null) }
    var playing by playingState

    // Row order is significant: runAll chooses the readiness check and convertVoice by index, so 0
    // is the current model, 1 LLVC, 2 RVC, and every index from 3 up uses the Seed-VC check;
    // reordering or inserting rows changes which model a row runs.
    val cases = remember {
        listOf(
            LabResult("Current (OpenVoice V2)", "what the app uses today · 128 MB"),
            LabResult("LLVC", "streaming · 14 MB · one fixed voice"),
            LabResult("RVC v2", "clearest in the PC test · 122 + 113 MB"),
            LabResult("Seed-VC · male voice", "zero-shot from a 4 s sample · 5 steps · 372 MB"),
            LabResult("Seed-VC · female voice", "the same, a woman's reference"),
        )
    }

    // One recorder for the page's lifetime; remember keeps recomposition from creating a new one
    // mid-capture.
    val recorder = remember { LabRecorder() }
    // Recording starts only when the permission is granted; on denial the callback does nothing
    // and the button stays idle.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) { recorder.start(); recording = true }
    }
    // Stops the recorder and the player and frees the models when the page leaves composition, so
    // the mic is not held after the dialog closes.
    DisposableEffect(Unit) { voiceLabDispose(recorder) }
    // Polls the recorder while recording; stops on its own at 15 s.
    LaunchedEffect(recording) {
        // The effect is keyed on recording, so setting it false here ends the loop, and the effect
        // relaunches with false and exits at once.
        while (recording) {
            seconds = recorder.seconds()
            // Auto-stop at the cap: once the reported time reaches 15.0 s, the samples are taken
            // from the recorder and stored as input, just as a manual stop would.
            if (seconds >= 15f) { input = recorder.stop(); recording = false }
            delay(100)
        }
    }

    // usePlatformDefaultWidth = false lets fillMaxSize span the full screen width instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = onBack, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 28.dp),
    ) {
        TopBarCard("Voice Lab", onBack, "Compare voice models on this phone")

        // Recording card: the mic button starts or stops capture, asking for the mic permission first.
        Column(
            Modifier
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xFF04140E))
                .border(1.dp, LMint.copy(alpha = 0.45f), RoundedCornerShape(22.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "> voicelab --record",
                color = LMint,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Start),
            )
            Spacer(Modifier.height(14.dp))

            Box(
                Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(if (recording) Color(0xFFEF4444) else LMint)
                    .clickable(onClick = recordToggle(recorder, ctx, permLauncher, recordingState, inputState)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (recording) Icons.Rounded.Stop else Icons.Rounded.Mic,
                    null, tint = Color(0xFF04140E), modifier = Modifier.size(40.dp),
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                when {
                    recording -> "%.1f s · tap to stop (max 15 s)".format(seconds)
                    // The length is derived from the sample count at 16,000 samples per second;
                    // 80,000 samples show as "5.0 s recorded".
                    input != null -> "%.1f s recorded · say it in Persian too".format(input!!.size / 16000f)
                    else -> "Tap and say a sentence"
                },
                color = textMuted, fontSize = 13.sp,
            )

            // Copied into a local val so it can be smart-cast to non-null, which the delegated var
            // does not allow.
            val recorded = input
            if (recorded != null) {
                Spacer(Modifier.height(12.dp))
                // Convert with all is disabled while any row is "running", so a second pass cannot
                // start on top of one in progress.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // "Original" plays the recording itself.
                    LabButton(
                        if (playing == "orig") Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                        "Original", onClick = playOriginalToggle(recorded, playingState),
                    )
                    // "Convert with all" re-runs the recorded sentence through every voice model.
                    LabButton(
                        Icons.Rounded.Bolt, "Convert with all", primary = true,
                        enabled = cases.none { it.state == "running" },
                        onClick = replayAll(playingState, scope, inputState, cases, ctx),
                    )
                }
            }
        }

        // The section is shown only when the RVC base files are present; input may still be null,
        // and RvcVoices then shows a hint.
        if (VoiceLab.hasRvcBase(ctx)) RvcVoices(input, playKeyToggle(playingState))

        SectionTitle("Models")
        CardGroup {
            // Each card reads state, audio and progress from its LabResult, which runAll fills in
            // as it goes.
            ResultCards(cases, playingState)
        }

        // Caption: everything runs locally, and LLVC/RVC map every voice onto one target speaker.
        Text(
            "Everything runs on this phone; nothing is sent anywhere. LLVC and RVC turn every " +
                "voice into the same one (LibriSpeech speaker 8312) — it's about how clear and " +
                "natural it sounds, and how fast.",
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
            color = textMuted, fontSize = 11.sp, lineHeight = 15.sp,
        )
    }
    }
}

/**
 * Pill button: primary is filled mint with dark content, otherwise a faint mint tint. enabled only
 * blocks clicks and does not change how the button looks.
 */
@Composable
private fun LabButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    primary: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (primary) LMint else LMint.copy(alpha = 0.14f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(icon, null, tint = if (primary) Color(0xFF04140E) else LMint, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = if (primary) Color(0xFF04140E) else LMint, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Random RVC voices. Pick a pitch band, and each new voice mixes random base speakers over a
 * random f0 in that band. The prepared input is kept per recording and reused for every press.
 */
@Composable
private fun RvcVoices(input: FloatArray?, onPlay: (String, FloatArray) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var kind by remember { mutableStateOf(Kind.WOMAN) }
    var busy by remember { mutableStateOf(false) }
    val progressState = remember { mutableStateOf(0f) }
    var progress by progressState
    var out by remember { mutableStateOf<FloatArray?>(null) }
    // Keyed on input, so a new recording discards the cached preparation and the next voice
    // prepares again.
    var prep by remember(input) { mutableStateOf<RvcVoice.Prep?>(null) }
    var about by remember { mutableStateOf("") }
    // Base speakers are loaded once; if loading throws, this is null and make() returns without
    // doing anything.
    val all = remember { runCatching { VoiceLab.baseSpeakers(ctx) }.getOrNull() }

    /** One new random voice: a random speaker mix and a random f0 from the kind's band. */
    fun make() {
        // With no recording or no speakers, make() returns before setting busy, so the UI does not
        // change.
        val recorded = input ?: return
        val speakers = all ?: return
        busy = true; progress = 0f; out = null
        scope.launch {
            try {
                val t0 = SystemClock.elapsedRealtime()
                // Only the first press for a recording runs the preparation task on
                // Dispatchers.Default; it is stored in prep and reused by every later press.
                val p = prep ?: withContext(Dispatchers.Default, rvcPrepareTask(ctx, recorded)).also { prep = it }
                // 15% is shown once preparation is done; rvcSynthTask then writes further progress
                // through progressState.
                progress = 0.15f
                val rnd = Random()
                val (mix, picked) = VoiceLab.mixSpeakers(speakers, speakers.indices.toList(), rnd)
                // f0 is uniform across the kind's pitch band; with a band of 160..260 Hz and
                // nextFloat() = 0.5, f0 = 160 + 0.5 × 100 = 210 Hz.
                val f0 = kind.hz.let { it.start + rnd.nextFloat() * (it.endInclusive - it.start) }
                val wav = withContext(Dispatchers.Default, rvcSynthTask(ctx, p, mix, f0, progressState))
                out = wav
                // The summary covers kind, f0 cut to whole Hz, the picked speaker indices and wall
                // time including any preparation, e.g. "… · 210 Hz · mix #2 + #5 · 3.4 s".
                about = "%s · %d Hz · mix %s · %.1f s".format(
                    kind.title, f0.toInt(), picked.joinToString(" + ") { "#$it" },
                    (SystemClock.elapsedRealtime() - t0) / 1000f,
                )
                onPlay("rvcmix", wav)
            } catch (e: Throwable) { about = "failed: ${e.message}" }
            // Placed after try/catch so busy is cleared on both success and failure.
            busy = false
        }
    }

    SectionTitle("RVC · random voices")
    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(surface)
            .border(1.dp, borderDim, RoundedCornerShape(20.dp))
            .padding(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Kind.values().forEach { k ->
                val selected = k == kind
                Text(
                    k.title,
                    color = if (selected) Color(0xFF04140E) else textPrimary,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) LMint else surfaceVariantDark)
                        .clickable(enabled = !busy) { kind = k; make() }
                        .padding(vertical = 9.dp),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            LabButton(Icons.Rounded.Casino, "New voice", primary = true, enabled = input != null && !busy, onClick = ::make)
            Spacer(Modifier.width(8.dp))
            // Play again appears only after a voice is made and replays the stored output without
            // synthesising again.
            out?.let { au -> LabButton(Icons.Rounded.PlayArrow, "Play again") { onPlay("rvcmix2", au) } }
            // progress runs 0..1 and is shown as a whole percent, so 0.15 reads "15%".
            if (busy) { Spacer(Modifier.width(10.dp)); Text("${(progress * 100).toInt()}%", color = LMint, fontSize = 13.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold) }
        }
        if (about.isNotEmpty()) Text("$ $about", color = textMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 8.dp))
        if (input == null) Text("Record a sentence above first.", color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

/**
 * Converts one recording with every model in turn and writes each row's state, progress, audio,
 * rate, time and error into its LabResult. Rows move through "idle", then "missing", "running",
 * "done" or "error"; the page checks for "running" to lock the convert button.
 */
internal fun runAll(
    scope: CoroutineScope,
    input: () -> FloatArray?,
    results: List<LabResult>,
    ctx: Context,
) {
    // input is a function, so the recording is read once, when the run starts; if there is none,
    // nothing runs.
    val audio = input() ?: return
    scope.launch {
        // Every row is reset before any conversion, so results from an earlier run do not show
        // next to new ones.
        results.forEach { it.state = "idle"; it.audio = null }
        results.forEachIndexed { i, r ->
            val ready = when (i) {
                0 -> AiVoice.supported() && AiModel.ready(ctx)
                1 -> VoiceLab.has(ctx, "llvc_stream.onnx")
                2 -> VoiceLab.has(ctx, "rvc_hubert_int8.onnx") && VoiceLab.has(ctx, "rvc_synth.onnx")
                else -> VoiceLab.hasSeedVc(ctx)
            }
            // A row whose model files are missing is marked and skipped, and afterConvert is not
            // called for it.
            if (!ready) { r.state = "missing"; return@forEachIndexed }
            r.state = "running"; r.progress = 0f
            val onProgress: (Float) -> Unit = { p -> voiceLabReportProgress(r, p) }
            // started is stored on the row before conversion so elapsed time can be worked out
            // while the row is still running.
            r.started = SystemClock.elapsedRealtime()
            try {
                // convertVoice is chosen by index and returns the samples with their rate; rows
                // run one after another because each withContext call is awaited.
                val (samples, rate) = withContext(Dispatchers.Default) { convertVoice(i, ctx, audio, onProgress) }
                r.ms = SystemClock.elapsedRealtime() - r.started
                r.audio = samples; r.rate = rate; r.state = "done"
            } catch (e: Throwable) { r.error = e.message ?: e.toString(); r.state = "error" }
            // Called after every row that was attempted, whether it ended in done or error.
            withContext(Dispatchers.Default) { afterConvert(i) }
        }
    }
}
