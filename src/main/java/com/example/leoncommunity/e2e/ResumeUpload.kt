/*
 * Redelivers an upload through Chat.deliver, posting progress and waiting changes to the main
 * thread and logging success or failure.
 */
package com.example.leoncommunity.e2e

import android.content.Context
import android.util.Log

// Re-run a stalled upload in the background.
internal suspend fun resumeUpload(ctx: Context, id: Long) {
    try {
        try {
            Chat.deliver(
                ctx,
                id,
                ResumeProgressCallback(id),
                ResumeWaitingCallback(id),
            )
            Log.i("LeonE2E", "resumed upload $id")
        } catch (e: Exception) {
            Log.w("LeonE2E", "resume upload $id: $e")
        }
    } finally {
        // Runs on success or failure, so the id leaves Chat.resuming and its progress state is
        // cleared.
        Chat.resuming.remove(id)
        Chat.onMain(ResumeDoneUpdate(id))
    }
}
