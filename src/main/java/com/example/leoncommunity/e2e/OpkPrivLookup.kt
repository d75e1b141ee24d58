package com.example.leoncommunity.e2e

import android.database.Cursor

/** A one-time key's private half, opened from its sealed form. */
internal object OpkPrivLookup : (Cursor) -> String {
    /**
     * Column 0 holds the sealed private key, which is opened before it is returned.
     */
    override fun invoke(c: Cursor): String = Vault.openTagged(c.getString(0))
}
