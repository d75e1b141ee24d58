/*
 * Flags screen sharing as active.
 */
package com.example.leoncommunity.call

internal fun CallEngine.startScreenShare() { setState { it.copy(sharingScreen = true) } }
