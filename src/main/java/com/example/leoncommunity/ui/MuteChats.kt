/*
 * Sets each contact's mute flag to target through suspending Api calls made one after another.
 */
package com.example.leoncommunity.ui

import android.content.Context

import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact

suspend fun muteChats(contacts: List<Contact>, context: Context, target: Boolean) {
    for (c in contacts) Api.muteChat(context, c.id, target)
}
