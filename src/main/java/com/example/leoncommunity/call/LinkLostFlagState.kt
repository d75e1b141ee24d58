/*
 * Sets reconnecting to true; status and connection fields are left alone.
 */
package com.example.leoncommunity.call

private object LinkLostFlagState : (CallUiState) -> CallUiState {
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(reconnecting = true)
}
