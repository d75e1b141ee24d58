package com.example.leoncommunity.ui

/**
 * Key function that yields null for every item, whatever is passed.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
