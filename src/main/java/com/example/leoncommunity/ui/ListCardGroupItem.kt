/*
 * Draws group i of shared links in a ListCard whose content lambda runs PeerProfileLinkGroupItem
 * with the group, i, all groups and onShowInChat.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.example.leoncommunity.data.SharedLink

class ListCardGroupItem(
    private val items: List<Any?>,
    private val grouped: List<List<SharedLink>>,
    private val onShowInChat: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Unchecked cast: an item that is not a List throws here.
        val list = items[i] as List<SharedLink>
        ListCard(
            first = i == 0,
            last = i == grouped.lastIndex,
        ) { PeerProfileLinkGroupItem(list, i, grouped, onShowInChat)(this) }
    }
}
