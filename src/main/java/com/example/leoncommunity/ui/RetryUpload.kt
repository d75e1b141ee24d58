/*
 * Restarts the upload of a pending row's item. The row must be a Row.Pending, or the cast throws
 * ClassCastException.
 */
package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.Message

internal class RetryUpload(
    private val row: Row,
    private val context: Context,
    private val contact: Contact,
    private val onSent: (Message) -> Unit,
) : () -> Unit {
    override fun invoke() {
        upload(context, contact, onSent, (row as Row.Pending).p)
    }
}
