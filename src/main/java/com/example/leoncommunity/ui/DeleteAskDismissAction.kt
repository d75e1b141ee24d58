/*
 * Writing null to the shared delete-request holder ends the pending request; the listed messages
 * are left untouched and nothing is deleted.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Message

/** Dismisses the pending delete request. */
    internal class DeleteAskDismissAction(
        private val deleteAsk: MutableState<List<Message>?>,
    ) : Function0<Unit> {
        override fun invoke() {
        deleteAsk.value = null
        }
    }
