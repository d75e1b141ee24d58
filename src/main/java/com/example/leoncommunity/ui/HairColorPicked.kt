/*
 * Sets the shared hair state to the HairColor constant at the picked index, in declaration order;
 * an index outside that range throws.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.media.VideoLab

internal class HairColorPicked internal constructor(
    private val hair: MutableState<VideoLab.HairColor>,
) : Function1<Int, Unit> {
    override fun invoke(i: Int) {
        hair.value = VideoLab.HairColor.values()[i]
        return
    }
}
