/*
 * Re-uploads only the failed items of a pending album row, making one upload call per item. Items
 * that did not fail are left untouched.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message

internal class RetryFailedUploads(
    private val row: Row,
    private val context: Context,
    private val contact: Contact,
    private val onSent: (Message) -> Unit,
) : () -> Unit {
    override fun invoke() {
        for (p in (row as Row.PendingAlbum).items.filter { it.failed }) upload(context, contact, onSent, p)
    }
}
