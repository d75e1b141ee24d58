/*
 * Maps an index to the key of the item stored there.
 */
package com.example.leoncommunity.ui

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
