package com.example.leoncommunity.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Sends the selected URIs, the compression flag and the caption text as one Outgoing.Visual,
 * reading each state when invoked rather than when built.
 */
internal class SendVisualAction(
    private val onSend: (Outgoing) -> Unit,
    private val cap: CaptionState,
    private val selectedUris: MutableState<List<Uri>>,
    private val compressEnabled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = onSend(Outgoing.Visual(selectedUris.value, compressEnabled.value, cap.text))
}
