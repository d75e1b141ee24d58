/*
 * Tears down proximity handling by unregistering the listener, releasing the wake lock, and
 * leaving earpiece mode.
 */
package com.example.leoncommunity.ui

import android.hardware.SensorManager
import android.os.PowerManager

import androidx.compose.runtime.DisposableEffectResult

import com.example.leoncommunity.media.VoicePlayer

internal class SensorDisposable(private val sm: SensorManager, private val listener: SensorListener, private val wake: PowerManager.WakeLock?) : DisposableEffectResult {
    override fun dispose() {
        sm.unregisterListener(listener)
        // Errors from releasing the lock are swallowed so the earpiece reset below still runs.
        try { if (wake != null && wake.isHeld) wake.release() } catch (_: Exception) {}
        // Playback on the earpiece is paused before routing switches back.
        if (VoicePlayer.earpiece) { VoicePlayer.pause(); VoicePlayer.routeToEarpiece(false) }
    }
}
