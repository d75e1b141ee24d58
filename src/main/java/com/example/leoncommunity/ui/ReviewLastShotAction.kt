/*
 * Opens review on the newest shot; with no shots it does nothing, leaving the review state as it
 * was.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Lambda

internal class ReviewLastShotAction(
    private val shots: SnapshotStateList<CameraShot>,
    private val reviewingDelegate: MutableState<Int?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        if (shots.isNotEmpty()) {
            reviewingDelegate.value = shots.lastIndex
        }
    }
}
