/*
 * Starts the default ringtone when the composable enters composition and stops it when it leaves;
 * keying the effect on Unit means recomposition never restarts it.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.os.Vibrator

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Plays the system ringtone while the effect is active; on dispose the ringtone is stopped
 * and any vibration is cancelled.
 */
@Composable
internal fun IncomingCallDisposable() {
    val ctx = LocalContext.current
    DisposableEffect(Unit) {
        // A failed or missing ringtone lookup becomes null, so the effect carries on silently
        // instead of throwing.
        val phoneUri = runCatching {
            android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_RINGTONE
            )
        }.getOrNull()
        val ringtone = runCatching {
            if (phoneUri != null)
                android.media.RingtoneManager.getRingtone(ctx, phoneUri).also { it?.play() }
            else null
        }.getOrNull()
        val vibrator = @Suppress("DEPRECATION")
            (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
        // Each cleanup call is wrapped on its own, so a failure stopping the ringtone still lets
        // the vibrator cancel run.
        onDispose {
            runCatching { ringtone?.stop() }
            runCatching { vibrator?.cancel() }
        }
    }
}
