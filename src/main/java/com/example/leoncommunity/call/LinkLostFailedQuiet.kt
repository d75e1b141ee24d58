package com.example.leoncommunity.call

private object LinkLostFailedQuiet : (CallUiState) -> CallUiState {
    /**
     * Fails the call and clears linkLost, so no lost-link flag lingers.
     */
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(status = CallStatus.FAILED, linkLost = false)
}
