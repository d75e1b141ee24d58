/*
 * Seals stored secrets in place by scanning sessions, then otk, and rewriting only the values not
 * yet sealed, so running it again changes nothing already sealed.
 */
package com.example.leoncommunity.e2e

import android.database.sqlite.SQLiteDatabase

/** Seals any session records and one-time private keys still stored unsealed. */
private object SealAtRestDb : (SQLiteDatabase) -> Unit {
    override fun invoke(w: SQLiteDatabase) {
        w.rawQuery("SELECT device, recs FROM sessions", null).use { c ->
            while (c.moveToNext()) {
                if (!Vault.isSealed(c.getString(1))) {
                    // Only the recs column changes, and the row is matched by its device.
                    w.execSQL("UPDATE sessions SET recs = ? WHERE device = ?", arrayOf(Vault.sealTagged(c.getString(1)), c.getLong(0)))
                }
            }
        }
        w.rawQuery("SELECT kind, id, priv FROM otk", null).use { c ->
            while (c.moveToNext()) {
                if (!Vault.isSealed(c.getString(2))) {
                    // Rows are matched on kind and id together, as the key lookups also do.
                    w.execSQL("UPDATE otk SET priv = ? WHERE kind = ? AND id = ?",
                        arrayOf(Vault.sealTagged(c.getString(2)), c.getString(0), c.getInt(1)))
                }
            }
        }
    }
}
