package com.example.leoncommunity.ui

// Key selector for a lazy list that gives items no explicit key
private object NoKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list key each item by its position.
     */
    override fun invoke(it: Any?) = null
}
