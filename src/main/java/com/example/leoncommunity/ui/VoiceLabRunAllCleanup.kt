package com.example.leoncommunity.ui

import com.example.leoncommunity.media.AiVoice
import com.example.leoncommunity.media.VoiceLab

/** Per-row cleanup: row 0 converts through [AiVoice], so that is unloaded too, then the shared
 * VoiceLab models are released. (`gc` hint so freed memory is reclaimed before the next model loads.) */
suspend fun afterConvert(i: Int) {
    // Only row 0 converts through AiVoice; VoiceLab is released for every row.
    if (i == 0) AiVoice.unload()
    VoiceLab.unload()
    System.gc()
}
