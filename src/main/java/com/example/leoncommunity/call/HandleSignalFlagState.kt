/*
 * Sets notAdmitted only; status and every other field keep their values.
 */
package com.example.leoncommunity.call

private object HandleSignalFlagState : (CallUiState) -> CallUiState {
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(notAdmitted = true)
}
