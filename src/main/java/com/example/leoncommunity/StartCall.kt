/*
 * Callback taking a contact, a video flag, a code string and a list of ICE servers, and handing
 * all four with the stored context to CallActivity.start.
 */
package com.example.leoncommunity

import android.content.Context
import com.example.leoncommunity.call.CallActivity
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.IceServer

internal class StartCall(
    private val ctx: Context,
) : (Contact, Boolean, String, List<IceServer>) -> Unit {
    override fun invoke(
        contact: Contact,
        video: Boolean,
        code: String,
        ice: List<IceServer>,
    ) {
        CallActivity.start(
            ctx,
            contact,
            video,
            code,
            ice,
        )
    }
}
