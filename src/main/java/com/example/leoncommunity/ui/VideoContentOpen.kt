/*
 * On tap, opens the video if its file is present; otherwise it triggers the media's download
 * action.
 */
package com.example.leoncommunity.ui

import androidx.compose.ui.geometry.Offset

internal class VideoContentOpen(
    private val media: MediaState,
    private val onOpen: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        (if (media.file != null) onOpen else media.download)()
    }
}
