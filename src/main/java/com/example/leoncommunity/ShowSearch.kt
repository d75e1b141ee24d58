/*
 * No-argument callback that sets showSearch to true; repeated calls keep it true.
 */
package com.example.leoncommunity

import androidx.compose.runtime.MutableState

internal class ShowSearch(
    private val showSearch: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSearch.value = true
    }
}
