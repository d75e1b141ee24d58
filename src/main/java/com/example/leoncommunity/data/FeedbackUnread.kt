package com.example.leoncommunity.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Anzahl ungelesener Feedback-Antworten; bei Fehlern 0 ohne Absender und Vorschau. */
suspend fun feedbackUnread(ctx: Context): FeedbackUnread = withContext(Dispatchers.IO) {
    try {
        val j = Api.get("${Api.BASE}/feedback/unread-count?app=community", Api.token(ctx))
        // A missing key, JSON null or blank string all give null for from and preview; a missing
        // count gives 0.
        FeedbackUnread(
            j.optInt("count", 0),
            if (j.isNull("from")) null else j.optString("from").ifBlank { null },
            if (j.isNull("preview")) null else j.optString("preview").ifBlank { null },
        )
    } catch (_: Exception) { FeedbackUnread(0, null, null) }
}

/** Unread feedback replies for the badge; [from] and [preview] describe the newest one, when known. */
data class FeedbackUnread(val count: Int, val from: String? = null, val preview: String? = null)
