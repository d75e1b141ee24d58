package com.example.leoncommunity.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One model's row in the Voice Lab: its [state] ("idle", "missing", "running", "done", "error"),
 * the converted [audio] at [rate] Hz and how long the conversion took ([ms], timed from [started]).
 */
class LabResult(val name: String, val sub: String) {
    var state by mutableStateOf("idle")
    var progress by mutableFloatStateOf(0f)
    var audio by mutableStateOf<FloatArray?>(null)
    var rate = 16000
    var error by mutableStateOf<String?>(null)
    var started = 0L
    var ms by mutableLongStateOf(0L)
}
