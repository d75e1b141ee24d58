/*
 * Commits a drag on release: fraction times duration is both the seek target and the new position,
 * e.g. 0.25 of 120000 gives 30000.
 */
package com.example.leoncommunity.ui

import android.widget.VideoView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class SeekRelease(
    private val seeking: MutableState<Float?>,
    private val view: MutableState<VideoView?>,
    private val duration: MutableIntState,
    private val position: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        seeking.value?.let { f ->
            view.value?.seekTo((duration.intValue * f).toInt())
            position.intValue = (f * duration.intValue).toInt()
        }
        // Cleared even without a drag, so later releases do nothing.
        seeking.value = null
    }
}
