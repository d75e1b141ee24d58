/*
 * Sets holding true for a single press, suspends until the pointer lifts or the gesture is
 * cancelled, then clears the flag.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.holdWhilePressed(
    holding: MutableState<Boolean>,
    it: Offset,
) {
    holding.value = true
    this.tryAwaitRelease()
    holding.value = false
}
