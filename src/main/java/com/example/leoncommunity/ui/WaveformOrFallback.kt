/*
 * Returns Waveform.of the file, or the triple's list if that is empty.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.media.Waveform
import java.io.File

private fun waveformOrFallback(res: Triple<File, Long, List<Int>>): List<Int> =
    Waveform.of(res.first).ifEmpty { res.third }
