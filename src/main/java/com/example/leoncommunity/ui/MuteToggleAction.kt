package com.example.leoncommunity.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Presence
import com.example.leoncommunity.data.userMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Mute a chat server-side, then reflect it back into [presence].
 */
internal class MuteToggleAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val contact: Contact,
    private val muted: Boolean,
    private val presence: MutableState<Presence?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // Sends the opposite of the current state, so each call toggles.
                Api.muteChat(context, contact.id, !muted)
                // Presence changes only after the server call returns; a null presence stays null.
                presence.value = presence.value?.copy(muted = !muted)
            } catch (e: Exception) {
                // Nothing changed, so the toast tells of the failure instead of a new state.
                Toast.makeText(context, e.userMessage("Couldn't update the chat"), Toast.LENGTH_LONG).show()
                return@launch
            }
            // The text reflects the new state: muted true means notifications were just turned
            // back on.
            Toast.makeText(context, if (muted) "Notifications on" else "Muted", Toast.LENGTH_SHORT).show()
        }
    }
}
