/*
 * Stores each dragged seek fraction and sets chrome; the video itself is only moved later by
 * SeekRelease.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

private class SeekChange(
    private val seeking: MutableState<Float?>,
    private val chrome: MutableState<Boolean>,
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        seeking.value = f
        chrome.value = true
    }
}
