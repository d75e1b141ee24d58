/*
 * Sets status to ENDED, leaving peerConnected and every other field unchanged.
 */
package com.example.leoncommunity.call

private object ConnectionChangeEnded : (CallUiState) -> CallUiState {
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(status = CallStatus.ENDED)
}
