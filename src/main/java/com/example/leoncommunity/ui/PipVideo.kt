/*
 * Bundles the picture-in-picture callback, close callback and view holder into a no-argument
 * lambda that calls toPip.
 */
package com.example.leoncommunity.ui

import android.widget.VideoView

import androidx.compose.runtime.MutableState

private class PipVideo(
    private val onPip: (Int, Boolean) -> Unit,
    private val onClose: () -> Unit,
    private val view: MutableState<VideoView?>,
) : () -> Unit {
    override fun invoke() = toPip(onPip, onClose, view)
}
