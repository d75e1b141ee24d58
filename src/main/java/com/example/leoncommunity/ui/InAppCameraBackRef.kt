/*
 * Wraps the back action as a no-argument function that passes the shot list, the close callback
 * and the review and discard-confirm states to inAppCameraBack on each call.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class InAppCameraBackRef(
    private val shots: SnapshotStateList<CameraShot>,
    private val onClose: () -> Unit,
    private val reviewingDelegate: MutableState<Int?>,
    private val confirmDiscardDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        inAppCameraBack(shots, onClose, reviewingDelegate, confirmDiscardDelegate)
    }
}
