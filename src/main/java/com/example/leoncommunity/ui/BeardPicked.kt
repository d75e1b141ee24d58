/*
 * Sets the shared beard state to the Beard constant at the picked index, in declaration order; an
 * index outside that range throws.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.media.VideoLab

internal class BeardPicked internal constructor(
    private val beard: MutableState<VideoLab.Beard>,
) : Function1<Int, Unit> {
    override fun invoke(i: Int) {
        beard.value = VideoLab.Beard.values()[i]
        return
    }
}
