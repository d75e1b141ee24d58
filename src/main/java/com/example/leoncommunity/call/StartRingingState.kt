/*
 * Sets the call status to RINGING.
 */
package com.example.leoncommunity.call

internal fun CallEngine.startRinging() { setState { it.copy(status = CallStatus.RINGING) } }
