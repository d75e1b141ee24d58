/*
 * Stores whether the camera is on in the call state.
 */
package com.example.leoncommunity.call

internal fun CallEngine.setCameraEnabled(value: Boolean) { setState { it.copy(cameraOn = value) } }
