/*
 * Flips the shared for-both flag on each call, so two calls bring it back to where it started.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

/** Toggles the delete-for-both option. */
    internal class ToggleForBothAction(
        private val forBoth: MutableState<Boolean>,
    ) : Function0<Unit> {
        override fun invoke() {
        forBoth.value = !forBoth.value
        }
    }
