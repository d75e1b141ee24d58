/*
 * Same as TakeIgnoreLongFirst: it accepts a Long and ignores it.
 */
package com.example.leoncommunity.ui

internal object TakeIgnoreLongSecond : (Long) -> Unit {
    override fun invoke(value: Long) {}
}
