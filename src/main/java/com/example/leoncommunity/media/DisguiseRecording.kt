package com.example.leoncommunity.media

import android.util.Log

import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Disguises a recording, saving the new copy next to the original, and
 * delivering the original untouched if anything goes wrong.
 */
internal suspend fun disguiseRecording(
    onStage: (String) -> Unit,
    file: File,
    voice: VoiceFx.Voice,
): File = try {
        onStage("Reading the recording…")
        val pcm = VoiceFx.decode(file)
        val fs = VoiceFx.disguise(
            pcm.samples, pcm.rate, v = voice, onStage = onStage,
        )
        // Long math keeps size times 1000 from overflowing Int; 48000 samples at 24000 Hz gives
        // 2000 ms. A zero rate throws, returning the original.
        VoiceFx.lastDurationMs = fs.size * 1000L / pcm.rate
        Log.i("LeonVoice", "disguised: $voice — ${VoiceFx.lastPlan} — ${VoiceFx.lastEngine}")
        onStage("Saving the new voice…")
        saveEncoded(fs, pcm.rate, file)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The user's voice note is never lost because we couldn't process it.
        Log.w("LeonVoice", "voice disguise failed: $e")
        file
    }
