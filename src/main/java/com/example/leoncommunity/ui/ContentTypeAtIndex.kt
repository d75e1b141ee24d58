/*
 * Turns a per-item contentType function into a lookup by list index.
 */
package com.example.leoncommunity.ui

// 按下标取条目的 contentType
internal class ContentTypeAtIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
