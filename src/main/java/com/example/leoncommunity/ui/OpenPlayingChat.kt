package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.media.VoicePlayer

/** Открыть чат, в котором сейчас играет голосовое (id чата берётся из VoicePlayer). */
class OpenPlayingChat(val contacts: List<Contact>, val onOpen: (Contact) -> Unit) : () -> Unit {
        override fun invoke() {
            val id = VoicePlayer.chatId
            // Nothing opens if no voice message is playing or its chat is not in contacts. Only
            // the first match opens.
            if (id != null) contacts.find { it.id == id }?.let { onOpen(it) }
        }
    }
