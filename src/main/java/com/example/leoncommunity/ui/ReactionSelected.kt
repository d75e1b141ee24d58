/*
 * Applies an emoji reaction chosen from a message's menu: invoking closes the menu, then hands the
 * message, emoji and shared state to threadScreenReact.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Message
import kotlinx.coroutines.CoroutineScope

internal class ReactionSelected(
    private val message: Message,
    private val menuForState: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val messagesState: MutableState<List<Message>>,
    private val context: Context,
    private val locallyDeleted: HashSet<Long>,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // The menu closes before the reaction call, whatever that call does.
        menuForState.value = null
        threadScreenReact(scope, messagesState, context, locallyDeleted, message, emoji)
    }
}
