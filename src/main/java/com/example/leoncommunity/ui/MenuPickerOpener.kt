/*
 * Hands a message from its open menu to its picker when invoked.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Message

internal class MenuPickerOpener(
    private val message: Message,
    private val menuForState: MutableState<Long?>,
    private val pickerForState: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // The menu closes before the picker targets this message's id.
        menuForState.value = null
        pickerForState.value = message.id
    }
}
