/*
 * Derives each strip item's key by passing its index and item to key.
 */
package com.example.leoncommunity.ui

// 預覽縮圖列：LazyRow `key`，由索引與該項數據求鍵。
class ReviewItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
