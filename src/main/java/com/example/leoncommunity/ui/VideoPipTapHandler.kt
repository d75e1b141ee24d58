/*
 * Builds a tap callback that toggles VideoPip and then always shows the controls, ignoring the tap
 * position.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.example.leoncommunity.media.VideoPip

fun videoPipTapHandler(controls: MutableState<Boolean>): (Offset) -> Unit = {
    VideoPip.toggle()
    controls.value = true
}
