/*
 * Waits three seconds, then hides the controls, but only if they were visible when called.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideControlsAfterDelay(controls: MutableState<Boolean>) {
    if (controls.value) {
        delay(3000)
        controls.value = false
    }
}
