package com.example.leoncommunity.ui

/**
 * Always returns null, but an invalid index throws before that.
 */
class IndexedGroupNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read but no content type is ever assigned.
        items[index]
        return null
    }
}
