/*
 * No-argument callback that starts screen sharing on the CallEngine with the stored Intent, width
 * and height.
 */
package com.example.leoncommunity.ui

import android.content.Intent
import com.example.leoncommunity.call.CallEngine

private class ScreenShareStarter(
    private val engine: CallEngine,
    private val data: Intent,
    private val width: Int,
    private val height: Int
) : () -> Unit {
    override fun invoke() {
        engine.startScreenShare(data, width, height)
    }
}
