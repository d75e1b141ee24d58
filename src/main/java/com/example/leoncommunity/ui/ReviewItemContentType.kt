/*
 * Gives every strip item a null content type, so all share one type.
 */
package com.example.leoncommunity.ui

// 預覽縮圖列：LazyRow `contentType`，各項皆為 null。
class ReviewItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
