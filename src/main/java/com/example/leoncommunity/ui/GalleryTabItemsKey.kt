/*
 * Turns a per-item key function into an index-based one by keying items[index].
 */
package com.example.leoncommunity.ui

/* ---- Galleria in-app -------------------------------------------------- */

internal class GalleryTabItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
