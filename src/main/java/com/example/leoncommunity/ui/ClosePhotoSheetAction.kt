/*
 * Dismisses the photo sheet by clearing the same view-photo flag that AvatarClick sets.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

private class ClosePhotoSheetAction(
    private val viewPhotoState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewPhotoState.value = false
    }
}
