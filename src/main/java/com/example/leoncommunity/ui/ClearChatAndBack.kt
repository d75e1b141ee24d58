/*
 * Clears a contact's chat through Api and then leaves the screen.
 */
package com.example.leoncommunity.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.userMessage

internal suspend fun clearChatAndBack(ctx: Context, contact: Contact, onBack: () -> Unit, error: MutableState<String>) {
    // onBack runs only if clearChat returns normally; on any Exception, error.value gets the
    // exception's user message and onBack is skipped.
    try { Api.clearChat(ctx, contact.id); onBack() } catch (e: Exception) { error.value = e.userMessage("Something went wrong") }
}
