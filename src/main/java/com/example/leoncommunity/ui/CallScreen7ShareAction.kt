/*
 * Screen-share toggle: while the shared state reports sharing, it asks the engine to stop;
 * otherwise it asks the system for screen-capture consent through the activity-result launcher.
 */
package com.example.leoncommunity.ui

import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.call.CallEngine
import com.example.leoncommunity.call.CallUiState

private class CallScreen7ShareAction(private val engine: CallEngine, private val shareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, private val projectionManager: MediaProjectionManager, private val uiDelegate: MutableState<CallUiState>) : () -> Unit {
    override fun invoke() {
        if (uiDelegate.value.sharingScreen) engine.stopScreenShare() else {
            // Screen capture needs user consent first, and the consent result is returned to
            // whatever callback the launcher was registered with.
            val intent = projectionManager.createScreenCaptureIntent()
            shareLauncher.launch(intent)
        }
    }
}
