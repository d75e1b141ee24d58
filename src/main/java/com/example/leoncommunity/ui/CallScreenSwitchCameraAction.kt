/*
 * Module-visible action that only forwards a camera switch request to the engine.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.call.CallEngine

internal class CallScreenSwitchCameraAction(private val engine: CallEngine) : () -> Unit {
    override fun invoke() {
        engine.switchCamera()
    }
}
