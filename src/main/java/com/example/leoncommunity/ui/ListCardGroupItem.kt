package com.example.leoncommunity.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.example.leoncommunity.data.Contact

class ListCardGroupItem(
    private val items: List<Any?>,
    private val grouped: List<List<Contact>>,
    private val onShowInChat: (Contact) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // Only the List type is checked at runtime; its element types are not verified.
        val list = items[i] as List<Contact>
        // last is true only at grouped's last index, whatever the size of items.
        ListCard(
            first = i == 0,
            last = i == grouped.lastIndex,
            ListCardGroupContent(list, i, grouped, onShowInChat),
        )
    }
}
