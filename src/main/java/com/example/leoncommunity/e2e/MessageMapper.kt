package com.example.leoncommunity.e2e

import android.content.Context
import android.database.Cursor
import com.example.leoncommunity.data.Message

/** Maps a cursor row to a [Message] as seen by the account [me]. */
class MessageMapper(private val ctx: Context, private val me: Long) : (Cursor) -> Message {
    /**
     * Holds ctx and me so callers pass a single row mapper.
     */
    override fun invoke(c: Cursor): Message = Chat.toMessage(ctx, c, me)
}
