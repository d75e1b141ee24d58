/*
 * Sets speakerOn and headset in the call state; the headset value is read from the shared cell
 * only when the update is applied.
 */
package com.example.leoncommunity.call

import kotlin.jvm.internal.Ref

private class ApplyRouteState(
    private val value: Boolean,
    private val headset: Ref.ObjectRef<String?>
) : (CallUiState) -> CallUiState {
    override fun invoke(state: CallUiState): CallUiState =
        state.copy(
            speakerOn = value,
            headset = headset.element,
        )
}
