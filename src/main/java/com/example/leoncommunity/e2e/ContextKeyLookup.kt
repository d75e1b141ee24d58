package com.example.leoncommunity.e2e

import android.content.Context

/** Reads our one-time private keys by id from the local store at receive time. */
internal class ContextKeyLookup(private val context: Context) : Le2e.KeyLookup {
    /**
     * Null when no row has this id, as after the key was deleted on use.
     */
    override fun opk(id: Int): String? =
        E2e.db(context).query("SELECT priv FROM otk WHERE kind = 'opk' AND id = ?", arrayOf(id), OpkPrivLookup).firstOrNull()

    override fun pq(id: Int, oneTime: Boolean): String? =
        E2e.db(context).query("SELECT priv FROM otk WHERE kind = 'pq' AND id = ?", arrayOf(id), PqPrivLookup).firstOrNull()
}
