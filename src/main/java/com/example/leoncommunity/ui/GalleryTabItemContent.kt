/*
 * Draws the grid cell for items[idx] and passes it the item's place in the selection, plus a
 * toggle built from that same place.
 */
package com.example.leoncommunity.ui

import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/* ---- Galleria in-app -------------------------------------------------- */

@Composable
internal fun LazyGridItemScope.GalleryTabItemContent(
    items: List<GalleryItem>,
    idx: Int,
    selectedUris: MutableState<List<Uri>>,
) {
    val item = items[idx]
    // This is -1 when the item is unselected; otherwise it is the 0-based pick order, and the
    // toggle reads it to remove the item.
    val pos = selectedUris.value.indexOf(item.uri)
    GalleryCell(
        item,
        pos,
        GalleryTabToggleSelect(pos, item, selectedUris)
    )
}
