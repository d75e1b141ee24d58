/*
 * Keys each gallery item by the string form of its URI.
 */
package com.example.leoncommunity.ui

/* ---- Galleria in-app -------------------------------------------------- */

internal object GalleryItemUriKey : (GalleryItem) -> Any {
    override fun invoke(item: GalleryItem): Any = item.uri.toString()
}
