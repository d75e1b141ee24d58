/*
 * Records which camera, front or back, is active after a switch.
 */
package com.example.leoncommunity.call

internal fun CallEngine.onCameraSwitchDone(isFrontCamera: Boolean) { setState { it.copy(frontCamera = isFrontCamera) } }
