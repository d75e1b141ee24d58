/*
 * Callback that takes a Long, discards it and does nothing.
 */
package com.example.leoncommunity.ui

internal object TakeIgnoreLongFirst : (Long) -> Unit {
    override fun invoke(value: Long) {}
}
