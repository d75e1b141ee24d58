/*
 * Keeps name edits of at most 60 characters; longer input is ignored, keeping the old name.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class NameChange(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 60) nameState.value = it
    }
}
