package com.example.leoncommunity.call

private object MeetFlagState : (CallUiState) -> CallUiState {
    /**
     * Sets guest only; this function never clears it.
     */
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(guest = true)
}
