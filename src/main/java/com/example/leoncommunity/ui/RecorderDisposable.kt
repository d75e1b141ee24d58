/*
 * Dispose handler for a Compose effect that cancels both recorders and then releases the video
 * recorder.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.DisposableEffectResult

import com.example.leoncommunity.media.VideoNoteRecorder
import com.example.leoncommunity.media.VoiceRecorder

internal class RecorderDisposable(private val voiceRec: VoiceRecorder, private val videoRec: VideoNoteRecorder) : DisposableEffectResult {
    override fun dispose() { voiceRec.cancel(); videoRec.cancel(); videoRec.release() }
}
