/*
 * Appends the user's own chat message with a random id and current time.
 */
package com.example.leoncommunity.call

import java.util.UUID

internal fun CallEngine.sendChat(text: String) {
            val id = UUID.randomUUID().toString()
            val sent = ChatLine(id, true, myName, text, System.currentTimeMillis())
            setState { it.copy(chat = it.chat + sent) }
        }
