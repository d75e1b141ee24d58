package com.example.leoncommunity.ui

import androidx.compose.runtime.State
import com.example.leoncommunity.data.Message

// Stable per-message page keys; indices past the end of the list get a distinct negative key.
internal class MediaViewerPageKey(private val live: State<List<Message>>) : (Int) -> Any {
    /**
     * Past the end, index 0 maps to -1 and index 3 to -4.
     */
    override fun invoke(index: Int): Any = live.value.getOrNull(index)?.id ?: (-1L - index)
}
