/*
 * Camera grid cell whose action first calls close, then opens the camera picker.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.GalleryTabCameraItem(pickers: AttachPickers, close: () -> Unit) {
    CameraTile({ close(); pickers.camera() })
}
