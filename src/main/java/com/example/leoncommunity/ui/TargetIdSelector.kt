/*
 * Returns the id of the given target as a Long.
 */
package com.example.leoncommunity.ui

internal object TargetIdSelector : (Target) -> Long {
    override fun invoke(it: Target): Long {
        return it.id
    }
}
