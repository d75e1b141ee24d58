/*
 * Copies the username to the system clipboard as plain text, then shows a short toast confirming
 * the copy.
 */
package com.example.leoncommunity.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal class CopyUsernameAction(
    private val context: Context,
    private val username: String,
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The "@" is added here, so a username "ann" is pasted as "@ann".
        cm.setPrimaryClip(ClipData.newPlainText("username", "@$username"))
        Toast.makeText(context, "Username copied", Toast.LENGTH_SHORT).show()
    }
}
