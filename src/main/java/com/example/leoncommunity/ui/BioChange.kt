/*
 * Keeps bio edits of at most 300 characters; longer input is ignored, leaving the old text.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

internal class BioChange(
    private val bioState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 300) bioState.value = it
    }
}
