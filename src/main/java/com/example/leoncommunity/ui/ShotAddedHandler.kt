/*
 * Appends a new shot and puts it under review at once by pointing the index at the list's last
 * slot.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Lambda

internal class ShotAddedHandler(
    private val shots: SnapshotStateList<CameraShot>,
    private val reviewingDelegate: MutableState<Int?>,
) : Lambda<Unit>(1), Function1<CameraShot, Unit> {
    override fun invoke(shot: CameraShot) {
        shots.add(shot)
        reviewingDelegate.value = shots.lastIndex
    }
}
