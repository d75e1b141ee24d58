/*
 * Passes each press to holdWhilePressed, so holding stays true from the moment a press starts
 * until it is released or cancelled.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectHold(holding: MutableState<Boolean>): Unit {
    return this.detectTapGestures(
        onPress = { holdWhilePressed(holding, it) },
    )
}
