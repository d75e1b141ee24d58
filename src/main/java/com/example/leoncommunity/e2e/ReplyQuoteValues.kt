package com.example.leoncommunity.e2e

import android.content.ContentValues

/** Attach a reply target to a freshly-built text row, if there is one. */
private class ReplyQuoteValues(private val reply: Pair<String, String>?) : (ContentValues) -> Unit {
    override fun invoke(v: ContentValues) {
        // With no reply neither column is set; otherwise both are written together.
        if (reply != null) { v.put("reply_uid", reply.first); v.put("reply_quote", reply.second) }
    }
}
