package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.media.AiVoice
import com.example.leoncommunity.media.VoiceLab

/** Run one "All" row's model inference and return the output together with its sample rate. */
suspend fun convertVoice(i: Int, ctx: Context, x: FloatArray, report: (Float) -> Unit): Pair<FloatArray, Int> =
    when (i) {
        // The paired number is the output's sample rate, which differs per row, so playback must
        // use it rather than the input rate.
        0 -> AiVoice.revoice(ctx, x, 16000, false, 7L, report) to 16000
        1 -> VoiceLab.llvc(ctx, x, report) to 16000
        2 -> VoiceLab.rvc(ctx, x, onProgress = report) to 32000
        3 -> VoiceLab.seedVc(ctx, x, "male", onProgress = report) to 22050
        else -> VoiceLab.seedVc(ctx, x, "female", onProgress = report) to 22050
    }
