package com.example.leoncommunity.live

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.leoncommunity.NotificationHelper
import com.example.leoncommunity.call.CallActivity
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.Contact
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Turns the contacts feed (it already carries last_*, unread and presence)
 * into events:
 *
 *   - NEW incoming message (unread rose & the thread isn't open) → local
 *     notification with the unread preview.
 *   - NEW incoming call (call row we didn't send, < 45 s old, unhandled) →
 *     ring UI ([IncomingCall.ring]).
 *
 * State (last-seen unread counts + handled call stamps) is persisted in
 * SharedPreferences; message notifications only fire once that state has
 * been primed by a first tick.
 */
object LivePoller {
    private const val PREFS = "leon_community_live"
    private val lock = Mutex()

    @Synchronized
    fun state(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Run one tick. Returns the fetched contacts.
     */
    suspend fun tick(ctx: Context, active: Boolean = false, source: String = "app"): List<Contact> {
        if (!Api.isLoggedIn(ctx)) return emptyList()
        val contacts = Api.contacts(ctx, active = active)
        // Only the read-modify-write of the saved state is serialized, and the fetch stays outside
        // the lock. This stops two overlapping ticks from both seeing the same old unread count
        // and notifying twice.
        return lock.withLock { act(ctx, contacts, source) }
    }

    private suspend fun act(ctx: Context, contacts: List<Contact>, source: String): List<Contact> {
        val sp = state(ctx)
        // This is false until the first tick saves. That tick only records counts, so an existing
        // backlog never notifies.
        val primed = sp.getBoolean("primed", false)
        val unread = JSONObject(sp.getString("unread", "{}") ?: "{}")   // id -> count
        val calls = JSONObject(sp.getString("calls", "{}") ?: "{}")     // id -> last call stamp

        // The ringing call ended or no longer matches the contact's room → dismiss.
        IncomingCall.current?.let { cur ->
            val live = contacts.find { it.id == cur.contact.id }
            if (live == null || live.lastEnded == true || live.lastRoom != cur.code) {
                IncomingCall.dismiss(ctx)
            }
        }

        for (c in contacts) {
            val id = c.id.toString()
            val isCall = c.lastKind == "call_voice" || c.lastKind == "call_video"
            when {
                // ── incoming call ──────────────────────────────────────────
                isCall && c.lastMine == false && c.lastEnded != true && c.lastRoom != null -> {
                    // A new call changes lastAt, so its stamp differs from the stored one.
                    val stamp = "${c.lastKind}:${c.lastAt}"
                    val fresh = isRecent(c.lastAt, 45_000)
                    if (fresh && calls.optString(id) != stamp &&
                        !CallActivity.isActive && IncomingCall.current == null
                    ) {
                        IncomingCall.ring(ctx, c, video = c.lastKind == "call_video", code = c.lastRoom)
                    }
                    // The stamp is recorded even when nothing rang (stale call, call already
                    // active, another ring showing), so the same call never rings on a later tick.
                    calls.put(id, stamp)
                }
                // ── new incoming message ───────────────────────────────────
                !isCall && c.lastMine == false -> {
                    // A contact first seen after priming has no entry and counts from 0, so a new
                    // thread with unread 3 notifies.
                    val prev = if (unread.has(id)) unread.optInt(id) else null
                    val openHere = AppState.visible && AppState.openThreadId == c.id
                    if (primed && (prev ?: 0) < c.unread && !openHere && !c.muted && !c.saved) {
                        Log.i("LeonPush", "notify chat ${c.id} (${prev ?: 0} → ${c.unread}) via $source")
                        // No notification for this thread is showing yet.
                        val first = !NotificationHelper.isShowing(ctx, c.id)
                        NotificationHelper.showMessage(
                            ctx, c.id, c.name, c.avatar, c.initials, c.color,
                            c.unreadPreview, firstExplain = first,
                        )
                    }
                }
            }
            // Thread caught up → forget its sealed-message tally.
            if (c.unread == 0) {
                com.example.leoncommunity.NotificationHelper.forgetSealed(ctx, c.id)
            }
            // Counts are stored for every contact, calls and own messages included, so the
            // baseline tracks the feed.
            unread.put(id, c.unread)
        }

        sp.edit()
            .putBoolean("primed", true)
            .putString("unread", unread.toString())
            .putString("calls", calls.toString())
            .apply()
        return contacts
    }

    /** Drop all persisted state, so the next tick primes fresh. */
    fun reset(ctx: Context) {
        // This also clears "primed", so the next tick records counts silently.
        state(ctx).edit().clear().apply()
    }

    /**
     * A null or unparseable timestamp gives false, so that call never rings. A timestamp ahead of
     * the device clock gives a negative difference and counts as recent.
     */
    private fun isRecent(iso: String?, withinMs: Long): Boolean = try {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val t = f.parse(iso ?: "")!!.time
        System.currentTimeMillis() - t < withinMs
    } catch (e: Exception) { false }
}
