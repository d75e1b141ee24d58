package com.example.leoncommunity.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyTabContent(private val tab: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // "gifs", "voice", "music" and "files" get their own text; every other tab value shows the
        // photos-and-videos text.
        Empty(when (tab.value) {
            "gifs" -> "No GIFs shared yet"
            "voice" -> "No voice messages yet"
            "music" -> "No music shared yet"
            "files" -> "No files shared yet"
            else -> "No photos or videos yet"
        })
    }
}
