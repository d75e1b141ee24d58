/*
 * Closes the photo view and then starts the system photo picker limited to images, so choosing a
 * new avatar replaces the open photo.
 */
package com.example.leoncommunity.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

private class PickFromSheetAction(
    private val viewPhotoState: MutableState<Boolean>,
    private val pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the view is already gone when the picker returns.
        viewPhotoState.value = false
        pickPhoto.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }
}
