/*
 * Builds one key per row; string prefixes keep pending, album and day keys distinct from message
 * ids.
 */
package com.example.leoncommunity.ui

internal object MessageKeyMapper : (Row) -> Any {
    override fun invoke(r: Row): Any = when (r) {
        is Row.Msg -> r.m.id
        is Row.Pending -> "p${r.p.localId}"
        is Row.PendingAlbum -> "pa${r.items.first().localId}"
        is Row.Day -> "d${r.key}"
    }
}
