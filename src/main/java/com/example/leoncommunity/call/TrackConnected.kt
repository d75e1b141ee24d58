package com.example.leoncommunity.call

private object TrackConnected : (CallUiState) -> CallUiState {
    /**
     * Unlike the connection path, sets no connectedAt and leaves reconnecting.
     */
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(status = CallStatus.CONNECTED, peerConnected = true)
}
