/*
 * Two-argument callback that passes a peer identifier and a grant flag unchanged to the engine's
 * admit.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.call.CallEngine

private class CallScreen7Admit(private val engine: CallEngine) : (String, Boolean) -> Unit {
    override fun invoke(peer: String, granted: Boolean) {
        engine.admit(peer, granted)
    }
}
