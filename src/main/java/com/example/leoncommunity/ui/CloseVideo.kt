package com.example.leoncommunity.ui

import android.widget.VideoView

import androidx.compose.runtime.MutableState

private class CloseVideo(
    private val onClose: () -> Unit,
    private val view: MutableState<VideoView?>,
) : () -> Unit {
    /**
     * Delegates to closeVideoPlayer with the captured callback and view holder.
     */
    override fun invoke() = closeVideoPlayer(onClose, view)
}
