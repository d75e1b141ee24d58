package com.example.leoncommunity.call

private object LinkLostFailedQuiet : (CallUiState) -> CallUiState {
    /**
     * Fails the call and clears reconnecting, so no lost-link flag lingers.
     */
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(status = CallStatus.FAILED, reconnecting = false)
}
