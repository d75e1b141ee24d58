/*
 * On leaving composition, stops recording and playback first, then unloads VoiceLab and AiVoice.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.example.leoncommunity.media.AiVoice
import com.example.leoncommunity.media.VoiceLab

internal fun DisposableEffectScope.voiceLabDispose(recorder: LabRecorder): DisposableEffectResult =
    onDispose {
        // Any samples returned by stop() are discarded here.
        recorder.stop()
        LabPlayer.stop()
        VoiceLab.unload()   // 세션 반납
        AiVoice.unload()
    }
