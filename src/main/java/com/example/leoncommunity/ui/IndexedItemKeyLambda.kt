package com.example.leoncommunity.ui

class IndexedItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key may depend on both position and item; p1 must index items.
     */
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
