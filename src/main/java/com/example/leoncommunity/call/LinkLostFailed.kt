package com.example.leoncommunity.call

private object LinkLostFailed : (CallUiState) -> CallUiState {
    /**
     * Marks the call failed but leaves reconnecting as it was.
     */
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(status = CallStatus.FAILED)
}
