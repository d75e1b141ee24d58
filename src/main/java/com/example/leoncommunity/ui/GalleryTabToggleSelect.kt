package com.example.leoncommunity.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Toglie l'elemento se già selezionato, altrimenti lo aggiunge finché
 * la selezione ha meno di 20 elementi.
 */
internal class GalleryTabToggleSelect(
    private val idx: Int,
    private val item: GalleryItem,
    private val selectedUris: MutableState<List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        // idx is the item's position in selectedUris, negative when absent; adding past 20 leaves
        // the list unchanged.
        selectedUris.value = when {
            idx >= 0 -> selectedUris.value - item.uri
            else -> if (selectedUris.value.size < 20) selectedUris.value + item.uri else selectedUris.value
        }
    }
}
