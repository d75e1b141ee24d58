/*
 * Ends the call and sets notAnswered, leaving peerConnected as it was.
 */
package com.example.leoncommunity.call

private object HandleSignalEndedFlag : (CallUiState) -> CallUiState {
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(status = CallStatus.ENDED, notAnswered = true)
}
