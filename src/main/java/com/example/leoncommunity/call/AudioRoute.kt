package com.example.leoncommunity.call

import android.media.AudioDeviceInfo

/**
 * Audioroute für Anrufe; `device` darf null sein.
 */
data class AudioRoute(
    val device: AudioDeviceInfo?,
    val label: String,
    val isEarpiece: Boolean,
    val isSpeaker: Boolean,
)
