package com.example.leoncommunity.e2e

import android.content.Context

import com.example.leoncommunity.live.LiveSocket

/** Refreshes the given peers plus ourselves, then nudges the live socket;
 *  a failed refresh skips the nudge. */
internal suspend fun refreshPeopleAfterLoad(ctx: Context, peers: List<Long>, me: Long, active: Boolean) {
    // me is appended even when peers already contains it.
    try { Chat.refreshPeople(ctx, peers + me, active, 15000) } catch (_: Exception) { return }
    // A failed nudge is ignored, since the refresh has already succeeded.
    try { LiveSocket.kickPeople() } catch (_: Exception) {}
}
