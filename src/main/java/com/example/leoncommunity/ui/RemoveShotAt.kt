/*
 * Removes a shot and its file, then moves review to a nearby shot.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Lambda

internal class RemoveShotAt(
    private val shots: SnapshotStateList<CameraShot>,
    private val reviewingDelegate: MutableState<Int?>,
) : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(index: Int) {
        shots.removeAt(index).file.delete()
        // Removing index 2 of three leaves lastIndex 1, so review moves to 1; emptying the list
        // ends review.
        reviewingDelegate.value = if (shots.isEmpty()) null else index.coerceAtMost(shots.lastIndex)
    }
}
