/*
 * Function object that stops playback on whichever VideoView it receives.
 */
package com.example.leoncommunity.ui

import android.widget.VideoView

private object StopPlayback : (VideoView) -> Unit {
    override fun invoke(view: VideoView) { view.stopPlayback() }
}
