/*
 * Labels a message's author: "You" for messages marked mine, otherwise the contact's name.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message

internal class MessageWhoLabel(
    private val contact: Contact,
) : (Message) -> String {
    override fun invoke(message: Message): String {
        return if (message.mine) "You" else contact.name
    }
}
