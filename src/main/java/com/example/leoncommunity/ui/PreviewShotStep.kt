/*
 * Maps an int by integer division by 12; for example, 25 becomes 2.
 */
package com.example.leoncommunity.ui

internal object PreviewShotStep : (Int) -> Int {
    override fun invoke(i: Int): Int = i / 12
}
