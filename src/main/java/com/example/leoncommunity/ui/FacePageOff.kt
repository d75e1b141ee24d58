/*
 * Only ever writes false, so calling it while the page is already closed leaves the flag
 * unchanged.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

/** Closes the face page. */
internal class FacePageOff(private val facePage: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { facePage.value = false }
}
