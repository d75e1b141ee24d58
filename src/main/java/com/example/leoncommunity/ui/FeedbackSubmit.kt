/*
 * Builds the submit request from the form's current states: new screenshots go up as bytes, and
 * when editing, kept screenshots go by URL. Only err and sending are written here.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.FeedbackItem

/**
 * Send the new feedback or save edits to `existing`. On success calls onSent();
 * on failure shows the error. Always stops the spinner.
 */
internal suspend fun feedbackSubmit(
    existing: FeedbackItem?,
    ctx: Context,
    onSent: () -> Unit,
    shots: MutableState<List<Shot>>,
    kind: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    err: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        // Only Shot.Local entries carry image bytes; remote ones are referenced by URL instead.
        val locals = shots.value.filterIsInstance<Shot.Local>().map { it.bytes }
        if (existing != null) {
            // Remote screenshots still in the list are the ones kept; removing one from shots
            // leaves its URL out.
            val keepUrls = shots.value.filterIsInstance<Shot.Remote>().map { it.url }
            Api.editFeedback(
                ctx, existing.id, kind.value, subject.value.trim(),
                body.value.trim(), keepUrls, locals,
            )
        } else {
            Api.sendFeedback(
                ctx, kind.value, subject.value.trim(),
                body.value.trim(), locals,
            )
        }
        // Reached only if the Api call returned without throwing.
        onSent()
    } catch (e: Exception) {
        err.value = e.message ?: "Failed"
    } finally {
        sending.value = false
    }
}
