/*
 * Draws message i in a ListCard whose content lambda runs ListCardContent with the message, who,
 * i, list, tabDelegate and onShowInChat.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Message

class ListCardItem(
    private val items: List<Any?>,
    private val list: List<Any?>,
    private val who: (Message) -> String,
    private val tabDelegate: MutableState<String>,
    private val onShowInChat: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val m = items[i] as Message
        // first holds only at i = 0; last holds when i is list.lastIndex, e.g. 4 of five entries.
        ListCard(
            first = i == 0,
            last = i == list.lastIndex,
        ) { ListCardContent(m, who, i, list, tabDelegate, onShowInChat)(this) }
    }
}
