package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

/** Writes the progress fraction [p] into [progress]. */
private fun updateMediaProgress(p: Float, progress: MutableState<Float?>) {
    // The value is stored as given, with no clamping to 0..1.
    progress.value = p
}
