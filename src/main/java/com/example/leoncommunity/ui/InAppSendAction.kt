/*
 * Sends the captured shots once: a busy flag blocks repeat taps, each shot is mapped to a URI off
 * the main thread, and the trimmed caption goes with them.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InAppSendAction(
    private val scope: CoroutineScope,
    private val sendingDelegate: MutableState<Boolean>,
    private val onSend: (Outgoing.Visual) -> Unit,
    private val cap: CaptionState,
    private val onClose: () -> Unit,
    private val shots: SnapshotStateList<CameraShot>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // The flag is reset only on failure, so after a successful send any further call returns
        // here.
        if (sendingDelegate.value) return
        sendingDelegate.value = true
        scope.launch {
            try {
                val uris = withContext(Dispatchers.IO) { shots.map { shotUri(ctx, it) } }
                onSend(Outgoing.Visual(uris, true, cap.text.trim()))
                onClose()
            } catch (e: Exception) {
                // If any step throws, the error is logged and the flag is cleared so sending can
                // be tried again.
                Log.w("LeonCam", "send failed", e)
                sendingDelegate.value = false
            }
        }
    }
}
