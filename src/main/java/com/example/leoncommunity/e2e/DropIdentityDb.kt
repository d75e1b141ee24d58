/*
 * Wipes local E2E state on one handle; the returned count covers only the kv rows removed, and the
 * devs: pattern catches every per-device entry.
 */
package com.example.leoncommunity.e2e

import android.database.sqlite.SQLiteDatabase

/** Deletes this device's sessions, one-time keys and identity entries. */
private object DropIdentityDb : (SQLiteDatabase) -> Int {
    override fun invoke(w: SQLiteDatabase): Int {
        w.delete("sessions", null, null)
        w.delete("otk", null, null)
        return w.delete(
            "kv",
            "k IN ('device','device_token','device_id','approved','ak','spk_at') OR k LIKE 'devs:%'",
            null,
        )
    }
}
