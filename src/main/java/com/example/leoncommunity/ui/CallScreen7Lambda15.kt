/*
 * Same one-third integer mapping as its sibling: 10 yields 3, -10 yields -3.
 */
package com.example.leoncommunity.ui

private object CallScreen7Lambda15 : (Int) -> Int {
    override fun invoke(p1: Int): Int {
        return p1 / 3
    }
}
