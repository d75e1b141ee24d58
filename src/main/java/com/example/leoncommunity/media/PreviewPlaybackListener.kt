package com.example.leoncommunity.media

import android.media.AudioTrack

/** Clears the previewing state when the current preview clip plays through to its end. */
class PreviewPlaybackListener : AudioTrack.OnPlaybackPositionUpdateListener {
    override fun onMarkerReached(tr: AudioTrack) {
        // Only the track currently held in VoiceFx.track clears the state; other tracks' markers
        // are ignored.
        if (VoiceFx.track === tr) {
            VoiceFx.previewing = null
        }
    }

    override fun onPeriodicNotification(tr: AudioTrack) = Unit
}
