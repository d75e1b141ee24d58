package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.FeedbackItem

/** Tell the server this feedback thread has been seen. */
internal suspend fun markThreadSeen(ctx: Context, item: FeedbackItem) {
    // Only the item's id is sent; errors propagate to the caller.
    Api.markFeedbackSeen(ctx, item.id)
}
