/*
 * An onLinked callback that accepts a device id and does nothing with it.
 */
package com.example.leoncommunity.ui

internal object LinkRequestsNoop : (Long) -> Unit {
    override operator fun invoke(deviceId: Long) { }
}
