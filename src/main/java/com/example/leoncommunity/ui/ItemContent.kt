/*
 * Renders the grid cell for message i: MediaCell gets the message and a MediaClick built from it
 * and the shared viewerDelegate state.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Message

class ItemContent(
    private val items: List<Message>,
    private val viewerDelegate: MutableState<Message?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val m = items[i]
        MediaCell(m, MediaClick(m, viewerDelegate))
    }
}
