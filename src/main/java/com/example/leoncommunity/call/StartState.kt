/*
 * Starts the call as CONNECTING; a non-null host key sets guest to true.
 */
package com.example.leoncommunity.call

internal fun CallEngine.start(hostKey: String?) {
            setState { it.copy(status = CallStatus.CONNECTING, guest = hostKey != null) }
        }
