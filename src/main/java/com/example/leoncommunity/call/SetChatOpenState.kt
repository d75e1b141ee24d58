/*
 * Opening the chat resets the unread counter to zero; nothing else changes.
 */
package com.example.leoncommunity.call

internal fun CallEngine.setChatOpen() { setState { it.copy(chatUnread = 0) } }
