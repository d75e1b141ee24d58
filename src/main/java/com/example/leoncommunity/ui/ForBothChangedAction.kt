/*
 * A one-argument callback that copies the reported checked state into the shared for-both holder,
 * where the other toggle flips it.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

/** Sets the delete-for-both option. */
    internal class ForBothChangedAction(
        private val forBoth: MutableState<Boolean>,
    ) : Function1<Boolean, Unit> {
        override fun invoke(checked: Boolean) {
        forBoth.value = checked
        }
    }
