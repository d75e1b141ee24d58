package com.example.leoncommunity.call

/**
 * Clears the sharing flag only; other state fields stay unchanged.
 */
internal fun CallEngine.stopScreenShare() { setState { it.copy(sharingScreen = false) } }
