/*
 * Tap callback for a voice bubble that forwards its captured state to toggleVoiceBubble, with the
 * tap's horizontal position given as a 0..1 fraction.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class VoiceBubbleTapHandler(
    private val uploadProgress: Float?,
    private val pointerScope: PointerInputScope,
    private val current: Boolean,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val localFile: File,
    private val ctx: Context,
    private val key: Long,
    private val title: String,
    private val media: String?,
    private val failed: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        // Taps are ignored while an upload is in progress, that is, while uploadProgress is
        // non-null.
        if (uploadProgress != null) return
            // For example, a tap at x=150 in a 300-px-wide bubble passes 0.5; positions outside
            // the bubble clamp to 0 or 1.
            toggleVoiceBubble(
                current,
                scope,
                loading,
                localFile,
                ctx,
                key,
                title,
                media,
                failed,
                (position.x / pointerScope.size.width).coerceIn(0f, 1f),
            )
    }
}
