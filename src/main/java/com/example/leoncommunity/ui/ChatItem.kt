/*
 * Shows one contact of a lazy list as a ChatRow and toggles its id in a shared MutableState list
 * of selected ids; once that list is empty again, a plain click opens the chat.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.example.leoncommunity.data.Contact

// Долгое нажатие переключает выбор; обычное тоже переключает, если выбор уже идёт, иначе открывает чат.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyItemScope.ChatItem(index: Int, items: List<Contact>, selectionState: MutableState<List<Long>>, onOpen: (Contact) -> Unit) {
            // index must be valid for items. Example: with selection [5], clicking contact 7 gives
            // [5, 7], then clicking 5 gives [7].
            val c = items[index]; val sel = selectionState.value.contains(c.id)
            ChatRow(c, sel, Modifier.animateItemPlacement().combinedClickable(
                onClick = {
                    if (selectionState.value.isNotEmpty())
                        selectionState.value = if (sel) selectionState.value - c.id else selectionState.value + c.id
                    else onOpen(c)
                },
                onLongClick = { selectionState.value = if (sel) selectionState.value - c.id else selectionState.value + c.id }))
        }
