package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.FeedbackItem

/** Fetch the feedback list. */
internal suspend fun loadFeedbackList(ctx: Context): List<FeedbackItem> =
    Api.feedbackList(ctx)
