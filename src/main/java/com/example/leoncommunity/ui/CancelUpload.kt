/*
 * Cancels a pending row's upload, passing the contact id and the row's local id.
 */
package com.example.leoncommunity.ui

import com.example.leoncommunity.data.Contact

internal class CancelUpload(private val contact: Contact, private val row: Row) : () -> Unit {
    override fun invoke() {
        Uploads.cancel(contact.id, (row as Row.Pending).p.localId)
    }
}
