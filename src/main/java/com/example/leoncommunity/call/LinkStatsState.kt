package com.example.leoncommunity.call

private class LinkStatsState(private val info: LinkInfo) : (CallUiState) -> CallUiState {
    /**
     * Replaces link whole; fields absent from the new info are dropped.
     */
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(link = info)
}
