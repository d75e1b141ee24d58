/*
 * Builds a VideoView for a ScreenCamService recording; once prepared it starts and loops, so the
 * preview repeats until playback is stopped.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.media.ScreenCamService

private class ScreenCamVideoFactory(private val result: ScreenCamService.Result) : (android.content.Context) -> android.widget.VideoView {
    override fun invoke(c: android.content.Context) = android.widget.VideoView(c).apply {
        setVideoPath(result.file.absolutePath)
        setOnPreparedListener { it.isLooping = true; start() }
    }
}
