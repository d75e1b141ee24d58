/*
 * Handles the pin toggle for one pinned reference. When the referenced message is still in the
 * loaded list, it hands the shared states to togglePin. Otherwise it launches a coroutine that
 * calls Api.pinMessage with false for the stored id and, on success, removes that entry from the
 * pins list.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.PinnedRef
import com.example.leoncommunity.data.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Unpins by id when the message is no longer in the loaded list; otherwise [togglePin]. */
internal class PinToggleAction(
    private val cur: PinnedRef,
    private val scope: CoroutineScope,
    private val messagesState: MutableState<List<Message>>,
    private val ctx: Context,
    private val locallyDeleted: HashSet<Long>,
    private val pinsState: MutableState<List<PinnedRef>>,
    private val pinIndexState: MutableState<Int>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val target = messageById(messagesState, cur.id)
        if (target != null) {
            togglePin(scope, ctx, messagesState, locallyDeleted, pinsState, pinIndexState, errorState, target)
        } else {
            // The pin is removed from the list only after the server call returns, so a failed
            // unpin leaves the pin visible and shows an error instead.
            scope.launch {
                try {
                    Api.pinMessage(ctx, cur.id, false)
                    setPins(pinsState, getPins(pinsState).filter { it.id != cur.id })
                } catch (e: Exception) {
                    setError(errorState, e.userMessage("Something went wrong"))
                }
            }
        }
    }
}
