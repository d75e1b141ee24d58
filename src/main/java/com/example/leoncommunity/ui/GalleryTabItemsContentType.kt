/*
 * Turns a per-item content-type function into an index-based one by passing items[index]; an
 * out-of-range index throws.
 */
package com.example.leoncommunity.ui

/* ---- Galleria in-app -------------------------------------------------- */

internal class GalleryTabItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
