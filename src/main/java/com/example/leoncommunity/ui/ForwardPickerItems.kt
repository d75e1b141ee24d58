/*
 * Fills a lazy column with one checkable row per merged target. Tapping a row adds or removes that
 * target's id in the shared picked list. The saved target is stored as SAVED_PEER_ID rather than
 * its own id.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

internal class ForwardPickerItems(
    private val merged: List<Target>,
    private val picked: MutableState<List<Long>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            merged,
            key = { t -> if (t.saved) "saved" else t.id },
        ) { t ->
            val id = if (t.saved) SAVED_PEER_ID else t.id
            // The checkbox shows state derived from picked. Its null onCheckedChange leaves the
            // row click as the only toggle.
            val isSelected = picked.value.contains(id)
            // An empty sub becomes null, so that row has no supporting line.
            ListItem(
                leadingContent = {
                    Checkbox(checked = isSelected, onCheckedChange = null)
                },
                headlineContent = {
                    Text(t.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                supportingContent = t.sub.ifEmpty { null }?.let { sub ->
                    @Composable { Text(sub) }
                },
                // Tapping a row toggles its target in the picked list
                modifier = Modifier.clickable {
                    // A new list is assigned rather than the old one mutated, e.g. [5] becomes [5,
                    // 7] after tapping 7.
                    picked.value = if (isSelected) {
                        picked.value.filterNot { it == id }
                    } else {
                        picked.value + id
                    }
                },
            )
        }
    }
}
