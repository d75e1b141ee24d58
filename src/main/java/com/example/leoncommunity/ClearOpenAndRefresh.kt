/*
 * A no-argument callback that closes the open contact, drops any pending jump target and bumps the
 * refresh counter.
 */
package com.example.leoncommunity

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Contact

internal class ClearOpenAndRefresh(
    private val openContact: MutableState<Contact?>,
    private val jumpTo: MutableState<Long?>,
    private val refresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        openContact.value = null
        jumpTo.value = null
        // Each call raises the counter by one, for example 4 to 5.
        refresh.value = refresh.value + 1
    }
}
