package com.example.leoncommunity.ui

/**
 * Every index yields null, yet an out-of-range index still throws first.
 */
class IndexedNullContentType(private val items: List<Any?>) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        // The item is read but no content type is ever assigned.
        items[index]
        return null
    }
}
