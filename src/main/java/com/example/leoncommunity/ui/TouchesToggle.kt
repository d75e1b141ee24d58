/*
 * Click handler that reports the opposite of the current touches flag.
 */
package com.example.leoncommunity.ui

private class TouchesToggle(private val onTouches: (Boolean) -> Unit, private val touches: Boolean) : () -> Unit {
    override fun invoke() {
        onTouches(!touches)
    }
}
