/*
 * Stand-in for WebRTC's factory and media objects (see PeerConnection.kt): tracks, sources,
 * senders and receivers hold their ids and flags; nothing is encoded or played. As in the real
 * engine, a factory can only be built after PeerConnectionFactory.initialize.
 */
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        /**
         * These setters ignore their argument and keep nothing, so no audio device module or codec
         * factory reaches the factory; the real builder stores each one for native creation.
         */
        fun setAudioDeviceModule(adm: AudioDeviceModule) = this
        fun setVideoEncoderFactory(f: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(f: VideoDecoderFactory) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    @Volatile private var disposed = false

    /**
     * The rtcConfig argument is ignored, and a disposed factory gives null here, whereas the real
     * factory throws an IllegalStateException once disposed.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)
    fun dispose() { disposed = true }

    companion object {
        @Volatile private var initialized = false
        @JvmStatic fun initialize(options: InitializationOptions) { initialized = true }
        @JvmStatic fun builder() = Builder()
    }
}

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    @Volatile private var enabled = true
    fun id() = id
    fun kind() = kind
    fun enabled() = enabled
    /**
     * This only flips a flag and always returns true, even after dispose, which here frees
     * nothing; the real track throws once disposed.
     */
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    open fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = java.util.concurrent.CopyOnWriteArrayList<VideoSink>()
    fun addSink(sink: VideoSink) { if (sink !in sinks) sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
    /** The sinks showing this track (for tests). */
    fun sinks(): List<VideoSink> = sinks.toList()
}

open class MediaSource internal constructor() {
    open fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

class VideoSource internal constructor(val isScreencast: Boolean) : MediaSource() {
    /** Counts what the capturer reports. */
    private val observer = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { running = success }
        override fun onCapturerStopped() { running = false }
        override fun onFrameCaptured(frame: VideoFrame) {}
    }
    @Volatile var running = false
        private set
    fun getCapturerObserver(): CapturerObserver = observer
}

class RtpSender internal constructor(private var track: MediaStreamTrack?, internal val stream: String, internal val kind: String) {
    fun track(): MediaStreamTrack? = track
    /**
     * The takeOwnership argument is ignored; the real sender disposes a track it owns when that
     * track is replaced or the sender is disposed.
     */
    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean { this.track = track; return true }
}

class RtpReceiver internal constructor(internal var remote: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = remote
}

class RtpTransceiver internal constructor(val sender: RtpSender, val receiver: RtpReceiver)

interface VideoEncoderFactory
interface VideoDecoderFactory

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory
