/*
 * Builds the record button handler: a tap while recording stops and stores the captured samples;
 * otherwise it starts recording if RECORD_AUDIO is granted, or requests that permission.
 */
package com.example.leoncommunity.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

internal fun recordToggle(
    recorder: LabRecorder,
    ctx: Context,
    perm: ManagedActivityResultLauncher<String, Boolean>,
    recordingState: MutableState<Boolean>,
    inputState: MutableState<FloatArray?>
): () -> Unit {
    var recording by recordingState
    var input by inputState
    return {
            // The permission-request branch changes no state on this tap.
            if (recording) {
                // Samples returned by stop() replace any previous input.
                input = recorder.stop()
                recording = false
            } else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
            ) {
                LabPlayer.stop()   // 녹음 시작 시 재생 정지
                recorder.start()
                recording = true
            } else perm.launch(Manifest.permission.RECORD_AUDIO)
        }
}
