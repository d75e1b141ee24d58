/*
 * Looks up the item at an index and passes both to key.
 */
package com.example.leoncommunity.ui

class IndexedGroupKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
