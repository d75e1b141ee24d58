/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.example.leoncommunity.ui

// 按下标取条目的 key
internal class KeyAtIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
