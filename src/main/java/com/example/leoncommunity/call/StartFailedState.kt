/*
 * Marks the call FAILED, leaving every other field as it was.
 */
package com.example.leoncommunity.call

internal fun CallEngine.startFailed() { setState { it.copy(status = CallStatus.FAILED) } }
