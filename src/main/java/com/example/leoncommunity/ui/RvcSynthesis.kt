/*
 * Wraps VoiceLab.rvcSynth as a coroutine body using the fixed model rvc_base_synth.onnx, with
 * progress reported through rvcSynthProgress so synthesis fills the 0.15 to 1.0 span.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.media.RvcVoice
import com.example.leoncommunity.media.VoiceLab
import kotlinx.coroutines.CoroutineScope

internal fun rvcSynthTask(
    ctx: Context,
    pr: RvcVoice.Prep,
    g: FloatArray,
    hz: Float,
    progress: MutableState<Float>
): suspend CoroutineScope.() -> FloatArray = {
    VoiceLab.rvcSynth(ctx, pr, "rvc_base_synth.onnx", g, hz, rvcSynthProgress(progress))
}
