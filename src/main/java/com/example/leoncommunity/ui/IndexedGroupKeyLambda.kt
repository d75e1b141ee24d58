package com.example.leoncommunity.ui

class IndexedGroupKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Unlike the item key wrappers, the result here may be null.
     */
    override fun invoke(p1: Int): Any? {
        return key(p1, items[p1])
    }
}
