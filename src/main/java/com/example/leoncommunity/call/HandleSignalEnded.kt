/*
 * Ends the call and marks the peer disconnected; other fields stay untouched.
 */
package com.example.leoncommunity.call

private object HandleSignalEnded : (CallUiState) -> CallUiState {
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(status = CallStatus.ENDED, peerConnected = false)
}
