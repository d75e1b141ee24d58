package com.example.leoncommunity.ui

/* ---- Galleria in-app -------------------------------------------------- */

internal object GalleryItemUriKey : kotlin.jvm.functions.Function1<GalleryItem, Any> {
    /**
     * The URI string is the key, so two items sharing a URI collide.
     */
    override fun invoke(item: GalleryItem): Any = item.uri.toString()
}
