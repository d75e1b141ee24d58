/*
 * Marks the call ENDED; the poll loop calls this when nobody joins in time.
 */
package com.example.leoncommunity.call

internal fun CallEngine.ringTimeout() { setState { it.copy(status = CallStatus.ENDED) } }
