/*
 * Stores the microphone mute flag in the call state.
 */
package com.example.leoncommunity.call

internal fun CallEngine.setMuted(value: Boolean) { setState { it.copy(muted = value) } }
