package com.example.leoncommunity.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Message

import kotlinx.coroutines.CoroutineScope

/** Applies the picked reaction to the message with [id] if it is still present, then closes the picker. */
    internal class ReactionPickedAction(
        private val id: Long,
        private val messages: MutableState<List<Message>>,
        private val scope: CoroutineScope,
        private val ctx: Context,
        private val locallyDeleted: HashSet<Long>,
        private val pickerFor: MutableState<Long?>,
    ) : Function1<String, Unit> {
        override fun invoke(emoji: String) {
        // The message may have been removed while the picker was open; then no reaction is
        // applied, but the picker still closes below.
        messageById(messages, id)?.let { target ->
            threadScreenReact(scope, messages, ctx, locallyDeleted, target, emoji)
        }
        pickerFor.value = null
        }
    }
