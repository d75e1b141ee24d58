/*
 * Integer function returning a third of its input, truncated: 200 gives 66.
 */
package com.example.leoncommunity.ui

private object CallScreen7Lambda14 : (Int) -> Int {
    override fun invoke(p1: Int): Int {
        return p1 / 3
    }
}
