package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Double tap toggles between the fitted photo and a 2.5x zoom.

internal fun photoPageZoomToggle(scale: MutableState<Float>, offset: MutableState<Offset>): (Offset) -> Unit =
    {
        if (scale.value > 1f) {
            scale.value = 1f
            // Zooming out also clears the pan so the fitted photo is centered.
            offset.value = Offset.Zero
        } else {
            scale.value = 2.5f
        }
    }
