/*
 * Marks the call connected and clears reconnecting; connectedAt keeps its first value, so later
 * connections do not reset it.
 */
package com.example.leoncommunity.call

private object ConnectionChangeConnected : (CallUiState) -> CallUiState {
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(status = CallStatus.CONNECTED, peerConnected = true,
            connectedAt = state.connectedAt ?: System.currentTimeMillis(), reconnecting = false)
}
