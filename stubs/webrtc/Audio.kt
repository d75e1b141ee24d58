/*
 * Stand-in for WebRTC's audio device module (the device's microphone and speaker, see
 * PeerConnection.kt): it records and plays nothing and keeps its mute flags.
 */
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule {
    fun getNativeAudioDeviceModulePointer(): Long
    fun release()
    fun setSpeakerMute(mute: Boolean)
    fun setMicrophoneMute(mute: Boolean)
}

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    @Volatile var microphoneMute = false
        private set
    @Volatile var speakerMute = false
        private set

    override fun getNativeAudioDeviceModulePointer() = 0L
    override fun release() {}
    override fun setSpeakerMute(mute: Boolean) { speakerMute = mute }
    override fun setMicrophoneMute(mute: Boolean) { microphoneMute = mute }

    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean) = this
        fun setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder()
    }
}
