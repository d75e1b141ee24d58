package com.example.leoncommunity.e2e

import android.database.Cursor
import org.json.JSONObject

// Peer state row: peer id with pinned and muted flags.
internal object FlushPeerState : ((Cursor) -> JSONObject) {
    /**
     * Only a stored 1 counts as true; 0 or 2 both give false.
     */
    override fun invoke(c: Cursor): JSONObject = JSONObject()
        .put("peer", c.getLong(0))
        .put("pinned", c.getInt(1) == 1)
        .put("muted", c.getInt(2) == 1)
}
