/*
 * Caches accelerometer readings in gravity and uses proximity changes to start, resume or move
 * voice playback. near keeps the last proximity state, so only transitions act. Both Ref holders
 * are passed in by reference, so the creating code sees the same values. A wake lock is held while
 * in earpiece mode.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.PowerManager

import androidx.compose.runtime.State

import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.live.AppState
import com.example.leoncommunity.media.VoicePlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref
import kotlin.math.abs

// Routes voice playback to the earpiece while the phone is held to the ear.
internal class SensorListener(
    private val gravity: Ref.ObjectRef<FloatArray>, private val near: Ref.BooleanRef, private val scope: CoroutineScope,
    private val wake: PowerManager.WakeLock?, private val recordingNow: State<Boolean>,
    private val latestIncomingVoice: State<Message?>, private val ctx: Context, private val contact: Contact,
) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        // Every other event is treated as proximity. The values are copied because the platform
        // may reuse event arrays.
        if (e.sensor.type == Sensor.TYPE_ACCELEROMETER) { gravity.element = e.values.clone(); return }
        // Near means a reading below 3, or below maximumRange if that is smaller; with
        // maximumRange 1, a reading of 0 counts as near.
        val isNear = e.values[0] < minOf(3f, e.sensor.maximumRange)
        // Repeated readings in the same state are ignored.
        if (isNear == near.element) return
        near.element = isNear
        // Device is not lying flat
        val faceUp = abs(gravity.element[2]) < 7.5f
        if (isNear) {
            // Nothing happens while the app is not visible, a recording is running, or the phone
            // lies flat.
            if (!AppState.visible || recordingNow.value || !faceUp) return
            // If no track is loaded, the latest incoming voice message is started; otherwise
            // current playback moves to the earpiece and resumes if paused.
            if (VoicePlayer.key == null) {
                val v = latestIncomingVoice.value ?: return
                scope.launch { playVoiceMessage(ctx, v, contact) }
            } else { VoicePlayer.routeToEarpiece(true); if (!VoicePlayer.playing) VoicePlayer.toggle() }
            // The lock is taken only if not already held, with a ten-minute cap of 600000 ms.
            try { if (wake != null && !wake.isHeld) wake.acquire(10 * 60 * 1000L) } catch (_: Exception) {}
        } else {
            // Moving away only undoes earpiece mode, and playback on other output is left running.
            if (VoicePlayer.earpiece) {
                if (VoicePlayer.playing) VoicePlayer.pause()
                VoicePlayer.routeToEarpiece(false)
                try { if (wake != null && wake.isHeld) wake.release() } catch (_: Exception) {}
            }
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
