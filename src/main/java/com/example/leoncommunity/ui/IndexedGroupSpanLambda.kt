package com.example.leoncommunity.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class IndexedGroupSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span is chosen from index and group together; p1 outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, p1: Int): GridItemSpan {
        return span(scope, p1, items[p1])
    }
}
