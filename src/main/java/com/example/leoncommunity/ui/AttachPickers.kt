package com.example.leoncommunity.ui

/** Launchers for the options of the attach sheet. */
class AttachPickers(
    val albums: (kind: Boolean, bucket: String?) -> Unit,
    val camera: () -> Unit,
    val files: () -> Unit,
    val music: () -> Unit,
    val galleryAsFiles: () -> Unit,
    val phoneContact: () -> Unit,
) {
    /**
     * This is optional and may be set after construction, so callers must null-check.
     */
    var screenCam: (() -> Unit)? = null
}
