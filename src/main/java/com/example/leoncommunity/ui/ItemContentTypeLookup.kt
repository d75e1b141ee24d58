/*
 * Turns a per-item content-type function into a lookup by list index over the given items.
 */
package com.example.leoncommunity.ui

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
