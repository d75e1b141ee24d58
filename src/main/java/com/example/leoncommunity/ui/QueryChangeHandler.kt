/*
 * Stores each new query string in the shared state, replacing the previous value.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class QueryChangeHandler(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
