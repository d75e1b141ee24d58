/*
 * Draws one group of shared links as a single row, then a divider unless the group is the last in
 * grouped; tapping the row shows the group's first link in the chat.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.leoncommunity.data.SharedLink
import com.example.leoncommunity.ui.theme.borderDim

internal class PeerProfileLinkGroupItem(
    private val links: List<SharedLink>,
    private val index: Int,
    private val grouped: List<List<SharedLink>>,
    private val onShowInChat: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The group must not be empty, since first() throws on an empty list.
        LinkListRow(links, { onShowInChat(links.first().id) })
        // With three groups, indices 0 and 1 get a divider and index 2 gets none.
        if (index != grouped.lastIndex) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 72.dp)
                    .height(1.dp)
                    .background(borderDim),
            )
        }
    }
}
