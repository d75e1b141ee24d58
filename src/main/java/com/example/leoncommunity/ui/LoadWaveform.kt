/*
 * Suspending wrapper that computes a file's waveform as integers through Waveform.of.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.media.Waveform
import java.io.File

private suspend fun loadWaveform(file: File): List<Int> = Waveform.of(file)
