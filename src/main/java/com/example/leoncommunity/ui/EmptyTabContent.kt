package com.example.leoncommunity.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyTabContent(private val tab: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Only "gifs" gets the GIF text; every other tab value shows the photos-and-videos text.
        Empty(if (tab.value == "gifs") "No GIFs shared yet" else "No photos or videos yet")
    }
}
