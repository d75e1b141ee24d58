/*
 * Stand-in for the phone's video surface as `VideoView` meets it: a shadow over Robolectric's, which
 * never prepares a video. The path is played by a `MediaPlayer` (the Speaker stand-in under tests:
 * sound only, nothing is drawn), which prepares at once and tells the view's prepared listener.
 * Tests take it with @Config(shadows = [VideoScreen::class, Speaker::class]).
 */
package stubs.device

import android.media.MediaPlayer
import android.widget.VideoView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVideoView

@Implements(VideoView::class)
class VideoScreen : ShadowVideoView() {
    private var player: MediaPlayer? = null
    private var prepared: MediaPlayer.OnPreparedListener? = null

    @Implementation
    public override fun setOnPreparedListener(l: MediaPlayer.OnPreparedListener?) { prepared = l; super.setOnPreparedListener(l) }

    @Implementation
    public override fun setVideoPath(path: String) {
        super.setVideoPath(path)
        player = MediaPlayer().apply { setDataSource(path); setOnPreparedListener { prepared?.onPrepared(it) }; prepareAsync() }
        last = player
    }

    @Implementation
    public override fun start() { player?.start(); super.start() }

    @Implementation
    public override fun pause() { player?.pause(); super.pause() }

    @Implementation
    public override fun isPlaying() = player?.isPlaying == true

    @Implementation
    public override fun getCurrentPosition() = player?.currentPosition ?: 0

    @Implementation
    public override fun seekTo(ms: Int) { player?.seekTo(ms) }

    @Implementation
    public override fun stopPlayback() { player?.release(); player = null; super.stopPlayback() }

    companion object {
        /** The player of the video view made last. */
        var last: MediaPlayer? = null
    }
}
