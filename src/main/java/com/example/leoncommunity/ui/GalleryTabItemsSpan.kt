/*
 * Adapts a span lambda, which takes the item and has LazyGridItemSpanScope as its receiver, to a
 * two-argument function of scope and index.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/* ---- Galleria in-app -------------------------------------------------- */

internal class GalleryTabItemsSpan<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : kotlin.jvm.functions.Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The scope is passed on as the receiver, so the lambda can still read values such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
