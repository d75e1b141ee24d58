package com.example.leoncommunity.ui

// Default content type for list items: none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null result, so items are never told apart by type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
