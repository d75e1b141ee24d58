/*
 * Builds a handler that halts playback, clears playingState, then reruns all results.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

// 이전 재생물 끊고 전체 다시 실행
internal fun replayAll(
    playingState: MutableState<String?>,
    scope: CoroutineScope,
    input: MutableState<FloatArray?>,
    results: List<LabResult>,
    ctx: Context
): () -> Unit {
    var playing by playingState
    return {
            LabPlayer.stop(); playing = null
            // input is passed as a lambda, so runAll reads the current value rather than the one
            // at build time.
            runAll(scope, { input.value }, results, ctx)
        }
}
