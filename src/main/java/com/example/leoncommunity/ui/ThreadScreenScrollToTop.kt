package com.example.leoncommunity.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates the thread list back to its first item.
 */
internal suspend fun scrollToTop(listState: LazyListState) {
    // Item 0 with zero offset; suspends until the animation finishes or is interrupted.
    listState.animateScrollToItem(0, 0);
}
