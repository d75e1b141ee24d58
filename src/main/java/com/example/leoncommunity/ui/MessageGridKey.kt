/*
 * Makes a grid item key from a message's id, so id 42 gives "g42".
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Message

private object MessageGridKey : (Message) -> String {
    override fun invoke(message: Message): String {
        return "g" + message.id
    }
}
