/*
 * Stateless callback that stops playback of whichever VideoView it receives.
 */
package com.example.leoncommunity.ui

private object VideoStopper : (android.widget.VideoView) -> Unit {
    override fun invoke(it: android.widget.VideoView) {
        it.stopPlayback()
    }
}
