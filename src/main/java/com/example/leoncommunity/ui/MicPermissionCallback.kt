package com.example.leoncommunity.ui

import kotlin.jvm.internal.Lambda

/** Microphone permission result; nothing is done with it here. */
internal object MicPermissionCallback : Lambda<Unit>(1), Function1<Boolean, Unit> {
    /**
     * Grant and denial are treated alike; no state changes here.
     */
    override fun invoke(granted: Boolean) {
    }
}
