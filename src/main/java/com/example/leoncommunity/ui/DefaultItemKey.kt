/*
 * Key function that ignores its item and always returns null.
 */
package com.example.leoncommunity.ui

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
