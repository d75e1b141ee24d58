/*
 * A function that ignores its argument and always returns null.
 */
package com.example.leoncommunity.ui

object NullItemLambda : (Any?) -> Any? {
        override fun invoke(it: Any?): Any? = null
    }
