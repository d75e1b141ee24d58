package com.example.leoncommunity.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private class ControlsTapDetector(
    private val controlsShown: MutableState<Boolean>
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Every tap detected in this scope is handed to ControlsShownToggle, built with
        // controlsShown.
        scope.detectTapGestures(onTap = ControlsShownToggle(controlsShown))
    }
}
