package com.example.leoncommunity.call

import com.example.leoncommunity.data.Signal

/** Removes a knock from the lobby list once the user admits it. */
private class AdmitRemoveKnock(private val peer: String) : (CallUiState) -> CallUiState {
    /**
     * Drops every knock from this peer, so duplicates vanish together.
     */
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(knocks = state.knocks.filter { it.peer != peer })
}
