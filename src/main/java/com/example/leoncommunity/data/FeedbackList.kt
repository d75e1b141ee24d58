/*
 * Loads the community app's feedback posts on the IO dispatcher and turns each item into a
 * FeedbackItem through Api.parseFeedback.
 */
package com.example.leoncommunity.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/** Feedback-Beiträge der Community-App. */
suspend fun feedbackList(ctx: Context): List<FeedbackItem> = withContext(Dispatchers.IO) {
    // A response with no items array gives an empty list.
    val arr = Api.get("${Api.BASE}/feedback?app=community", Api.token(ctx))
        .optJSONArray("items") ?: JSONArray()
    (0 until arr.length()).map { Api.parseFeedback(arr.getJSONObject(it)) }
}
