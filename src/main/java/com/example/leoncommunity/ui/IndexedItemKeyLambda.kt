package com.example.leoncommunity.ui

class IndexedItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key may depend on both position and item; index must lie within items.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
