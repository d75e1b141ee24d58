/*
 * Like NullItemLambda, this returns null for any argument.
 */
package com.example.leoncommunity.ui

object NullItemLambda2 : (Any?) -> Any? {
        override fun invoke(it: Any?): Any? = null
    }
