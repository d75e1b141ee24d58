/*
 * Hides the photo view by setting the shared view-photo flag to false.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

private class ClosePhotoAction(
    private val viewPhotoState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewPhotoState.value = false
    }
}
