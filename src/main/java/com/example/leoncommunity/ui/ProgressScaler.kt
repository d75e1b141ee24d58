/*
 * Maps synthesis progress into the upper range of the shared progress bar.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// 합성은 전체 진행률의 후반 (0.15 + 0.85×p)
internal fun rvcSynthProgress(progressState: MutableState<Float>): (Float) -> Unit {
    var progress by progressState
    // For example, p=0 gives 0.15, p=0.5 gives 0.575, and p=1 gives 1.0.
    return { p -> progress = 0.15f + p * 0.85f }
}
