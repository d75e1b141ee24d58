/*
 * Marks the controls as shown only when the content is not drawn over video; over video it does
 * nothing.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

@Suppress("unused")
private suspend fun callScreen7ShowControls(overVideo: Boolean, controlsShown: MutableState<Boolean>) {
    if (!overVideo) {
        controlsShown.value = true
    }
}
