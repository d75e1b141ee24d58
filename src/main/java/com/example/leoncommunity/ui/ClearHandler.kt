/*
 * Builds a callback that drops any uncommitted live stroke points without adding a mark.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

fun clearHandler(
    live: MutableState<List<Offset>>
): () -> Unit = clear@{
    live.value = emptyList()
}
