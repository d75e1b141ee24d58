/*
 * Click handler that reports the opposite of the current mic flag.
 */
package com.example.leoncommunity.ui

private class MicToggle(private val onMic: (Boolean) -> Unit, private val mic: Boolean) : () -> Unit {
    override fun invoke() {
        onMic(!mic)
    }
}
