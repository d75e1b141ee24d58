/*
 * Stores each stats value passed in into the shared ref, replacing any earlier value, so the
 * caller can read it afterwards.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.media.VideoLab
import kotlin.jvm.internal.Ref

internal class StatsSink internal constructor(
    private val st: Ref.ObjectRef<VideoLab.Stats?>,
) : Function1<VideoLab.Stats, Unit> {
    override fun invoke(stats: VideoLab.Stats) {
        st.element = stats
        return
    }
}
