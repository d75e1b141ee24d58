/*
 * Stores the available audio routes and a label for the current output device, which the engine's
 * routeLabel derives from the device type; a null device leaves currentRoute null.
 */
package com.example.leoncommunity.call

import android.media.AudioDeviceInfo

private class RefreshRoutesState(
    private val routes: List<AudioRoute>,
    private val current: AudioDeviceInfo?,
    private val engine: CallEngine
) : (CallUiState) -> CallUiState {
    override fun invoke(state: CallUiState): CallUiState =
        // The route the OS actually picked.
        state.copy(
            routes = routes,
            currentRoute = current?.let { engine.routeLabel(it.type) },
        )
}
