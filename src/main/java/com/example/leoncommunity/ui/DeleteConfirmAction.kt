/*
 * A no-argument callback that ends the pending delete request and then runs the delete through
 * threadScreenDoDelete, passing along the screen state it shares.
 */
package com.example.leoncommunity.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.PinnedRef

import kotlinx.coroutines.CoroutineScope

/** Confirms the pending delete: clears the request and deletes [list], for both sides when [saved] or the for-both option is set. */
    internal class DeleteConfirmAction(
        private val list: List<Message>,
        private val saved: Boolean,
        private val deleteAsk: MutableState<List<Message>?>,
        private val forBoth: MutableState<Boolean>,
        private val locallyDeleted: HashSet<Long>,
        private val scope: CoroutineScope,
        private val messages: MutableState<List<Message>>,
        private val pins: MutableState<List<PinnedRef>>,
        private val selection: MutableState<List<Long>>,
        private val ctx: Context,
        private val error: MutableState<String?>,
    ) : Function0<Unit> {
        override fun invoke() {
        // The request is cleared before the delete call, so it is already gone even if that call
        // throws.
        deleteAsk.value = null
        // forBoth is read here when the action runs, not when it is built, so a later toggle still
        // counts; saved forces a delete for both sides whatever the option says.
        threadScreenDoDelete(locallyDeleted, scope, messages, pins, selection, ctx, error, list, saved || forBoth.value)
        }
    }
