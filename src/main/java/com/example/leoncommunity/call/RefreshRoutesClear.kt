/*
 * Empties the route list and clears the current route label in the call state.
 */
package com.example.leoncommunity.call

private object RefreshRoutesClear : (CallUiState) -> CallUiState {
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(
            routes = emptyList(),
            currentRoute = null,
        )
}
