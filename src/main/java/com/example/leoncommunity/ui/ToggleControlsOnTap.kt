/*
 * Flips the controls flag on each tap, so one tap shows them and the next hides them.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.toggleControlsOnTap(controls: MutableState<Boolean>) {
    detectTapGestures(onTap = { controls.value = !controls.value })
}
