package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.leoncommunity.call.CallActivity
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.ApiException
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.LinkPreview
import com.example.leoncommunity.data.Message
import com.example.leoncommunity.data.MessageHit
import com.example.leoncommunity.data.Presence
import com.example.leoncommunity.data.Reaction
import com.example.leoncommunity.data.ReplyRef
import com.example.leoncommunity.data.SharedLink
import com.example.leoncommunity.data.ThreadPage
import com.example.leoncommunity.live.LiveSocket
import com.example.leoncommunity.live.Typing
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Chat {
    /** Όριο αυτόματης λήψης αρχείου: 25 MB. */
    private const val AUTO_DOWNLOAD_BYTES = 25L * 1024 * 1024

    /** Συνολικό όριο αρχείων ιστορικού: 300 MB. */
    private const val HISTORY_FILES_TOTAL = 300L * 1024 * 1024

    /** Όριο ανά αρχείο ιστορικού: 25 MB. */
    private const val HISTORY_FILE_MAX = 25L * 1024 * 1024

    /** Το sync δεν τρέχει πιο συχνά από μία φορά ανά 700 ms, εκτός αν ζητηθεί force. */
    @Volatile private var lastSync = 0L

    @Volatile private var signedIds: Pair<Int, Set<Long>>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Σειριοποίηση: ένα sync και ένα afterDrain τη φορά. */
    private val syncLock = Mutex()
    private val afterLock = Mutex()

    private val lastPoll = ConcurrentHashMap<Long, Long>()
    internal val fileLocks = ConcurrentHashMap<String, Mutex>()

    internal fun db(ctx: Context) = LocalDb.get(ctx)
    internal fun me(ctx: Context) = Api.myId(ctx)
    internal fun now() = System.currentTimeMillis()

    fun mediaDir(ctx: Context): File =
        File(ctx.filesDir, "e2e-media").apply { mkdirs() }

    internal fun previewDir(ctx: Context): File =
        File(ctx.filesDir, "e2e-previews").apply { mkdirs() }

    // Το SimpleDateFormat δεν είναι thread-safe.
    internal fun iso(ms: Long): String =
        synchronized(isoOut) { isoOut.format(Date(ms)) }

    /** Αδειάζει τα εισερχόμενα E2E και μετά τρέχει το afterDrain και το autoDownload στο παρασκήνιο. */
    suspend fun sync(ctx: Context, force: Boolean = false) {
        // With no device id or no approval, nothing runs, afterDrain included.
        if (E2e.deviceId(ctx) == 0L) return
        val db = db(ctx)
        if (db.kv("approved") != "1") return

        // Συγκέντρωση αποδείξεων παράδοσης ανά συνομιλητή.
        val receipts = HashMap<Long, MutableList<String>>()
        syncLock.withLock {
            // The throttle is checked under the lock, so concurrent callers cannot both pass it.
            // Returning here also skips afterDrain.
            if (!force && System.currentTimeMillis() - lastSync < 700) return

            val t0 = System.currentTimeMillis()
            try {
                E2e.drain(ctx) { database, inc ->
                    apply(ctx, database, inc, receipts)
                }
            } finally {
                // This is set in finally, so a drain that throws still holds off the next unforced
                // sync for 700 ms.
                lastSync = System.currentTimeMillis()
            }
            Log.d("LeonE2E", "sync: drain ${System.currentTimeMillis() - t0} ms")
        }

        // Οι αποδείξεις {dlv} και η συντήρηση τρέχουν στο δικό τους στάδιο
        // (afterDrain), έξω από το syncLock, και μετά το auto-download.
        scope.launch { syncThenAutoDownload(ctx, receipts) }
    }

    // ── Μετά το drain: αποστολή και συντήρηση ───────────────────────────────

    internal suspend fun afterDrain(ctx: Context, receipts: Map<Long, List<String>>): Int = afterLock.withLock {
        val t0 = now()
        flushOutbox(ctx)
        resumeUploads(ctx)
        endStaleCalls(ctx)
        for ((peer, ids) in receipts) {
            queue(ctx, peer, control("dlv", peer).put("t", JSONArray(ids)), push = false)
        }
        if (receipts.isNotEmpty()) flushOutbox(ctx)
        // Συντήρηση το πολύ μία φορά ανά 10 λεπτά.
        if (now() - lastMaintain > 600_000) {
            // The stamp is set before the work, so a failing E2e.maintain is only logged and is
            // not retried on every sync.
            lastMaintain = now()
            forgetOldSent(ctx)
            try {
                E2e.maintain(ctx)
            } catch (e: Exception) {
                Log.w("LeonE2E", "maintain: $e")
            }
        }
        Log.d("LeonE2E", "sync: sending + upkeep ${now() - t0} ms")
    }

    fun kick(ctx: Context) {
        // force skips the 700 ms throttle. The separate flush does not wait behind syncLock.
        scope.launch { kickSync(ctx) }
        scope.launch { kickFlush(ctx) }
    }

    // ── Εφαρμογή εισερχομένων ───────────────────────────────────────────────

    internal fun apply(ctx: Context, db: SQLiteDatabase,
        inc: E2e.Incoming, receipts: MutableMap<Long, MutableList<String>>
    ) {
        val me = me(ctx)
        val p = inc.payload
        val mine = inc.fromUser == me
        // Κάθε μήνυμα δένεται στη συνομιλία που λέει το ίδιο το payload:
        // ξένο μήνυμα που δεν απευθύνεται σε εμάς αγνοείται.
        val dest = p.optLong("to")
        // For a message from another of our devices, "to" names the conversation. A foreign
        // message must be addressed to us.
        if (!mine && dest != me) return
        val peer = if (!mine) inc.fromUser else dest
        // A missing "to" reads as 0, so such messages are dropped here.
        if (peer <= 0) return

        val k = p.optString("k")
        val now = now()

        if (k in CONTENT) {
            val mid = p.optString("id")
            // Ids that are not 32 lowercase hex characters are dropped without a receipt.
            if (!mid.matches(HEX32)) return
            // Στα δικά μας μηνύματα κρατάμε την ώρα που δήλωσε η συσκευή που
            // έστειλε, περιορισμένη από 24 ώρες πριν έως 1 λεπτό μετά την ώρα
            // του διακομιστή· στα υπόλοιπα, την ώρα του διακομιστή.
            val ts = if (mine)
                // Our own messages keep the sending device's time, clamped to the server time.
                // With serverAt = S, ts = S + 120,000 becomes S + 60,000, and ts = S − 90,000,000
                // becomes S − 86,400,000. If ts is missing, S is used.
                p.optLong("ts", inc.serverAt).coerceIn(inc.serverAt - 86_400_000, inc.serverAt + 60_000)
            else inc.serverAt
            // A null result means the payload was rejected, and nothing is stored.
            val cv = contentValues(ctx, db, p, peer, inc.fromUser, ts) ?: return
            if (mine) cv.put("sent", 1)
            // Διπλό μήνυμα αγνοείται και δεν παίρνει δεύτερη απόδειξη.
            val rowid = db.insertWithOnConflict("msgs", null, cv,
                android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE)
            // A duplicate uid makes CONFLICT_IGNORE return -1, so only a row that was really
            // inserted gets a {dlv} receipt. Our own messages never get one.
            if (rowid > 0 && !mine && peer != me)
                receipts.getOrPut(peer) { ArrayList() }.add(mid)
        } else when (k) {
            "hist" -> if (mine) applyHistory(ctx, db, p)
            "edit" -> {
                val nb = p.optStr("b")?.take(MAX_TEXT)
                // Only the original sender's rows that are not deleted can be edited. The body is
                // capped at 8000 characters.
                db.execSQL(
                    "UPDATE msgs SET body = ?, edited = 1, changed = ? " +
                    "WHERE uid = ? AND peer = ? AND sender = ? AND deleted = 0 " +
                    "AND kind IN ('text','photo','video','file','audio')",
                    arrayOf<Any?>(nb, now, p.optString("t"), peer, inc.fromUser))
            }
            else -> applyControl(ctx, db, inc, p, k, peer, mine, me, now)
        }
    }

    private val CONTENT = setOf("text", "location", "contact", "photo", "video",
        "file", "audio", "voice", "video_note", "call_voice", "call_video")
    internal val FILE_KINDS = setOf("photo", "video", "file", "audio", "voice", "video_note")

    /** ISO-8601 σε UTC για τις ώρες που στέλνουμε. */
    private val isoOut = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private val outboxLock = Mutex()
    private val HEX32 = Regex("^[0-9a-f]{32}$")
    private val BLOB_ID = Regex("^[A-Za-z0-9]{32}$")
    private val B64 = Regex("^[A-Za-z0-9+/]+={0,2}$")

    /** Χαρακτήρες ελέγχου και αόρατοι χαρακτήρες κατεύθυνσης κειμένου. */
    private val SNEAKY = Regex("[\\u0000-\\u001F\\u007F\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]")

    private val sendQueues = ConcurrentHashMap<Long, Mutex>()

    /** Το πολύ δύο ταυτόχρονες μεταφορτώσεις. */
    private val uploadSlots = Semaphore(2)
    internal val resuming: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val resendProgress: SnapshotStateMap<Long, Float> = mutableStateMapOf()
    val resendWaiting: SnapshotStateMap<Long, Boolean> = mutableStateMapOf()
    private val mainHandler = Handler(Looper.getMainLooper())
    internal val uploading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val sigVersion: MutableIntState = mutableIntStateOf(0)
    private val fileShaCache = HashMap<String, Pair<Long, String>>()
    val reactionsVersion: MutableIntState = mutableIntStateOf(0)
    private val CALL_REASONS = setOf("ok", "decline", "noanswer", "fail", "cancel")

    /** Ώρα της τελευταίας συντήρησης (βλ. [afterDrain]). */
    @Volatile private var lastMaintain = 0L

    // ── Ονόματα αρχείων ─────────────────────────────────────────────────────

    /** Καθαρό όνομα: χωρίς αόρατους χαρακτήρες και διαχωριστικά διαδρομής,
     *  έως [max] χαρακτήρες· κενό ή null δίνει null. */
    private fun cleanName(s: String?, max: Int): String? {
        if (s == null) return null
        // Cleaning comes before trim and truncation, so max counts the final name. A name that
        // cleans down to nothing gives null.
        var t = SNEAKY.replace(s, "")            // τα αόρατα που αλλάζουν τη σειρά του κειμένου
            .replace(Regex("[/\\\\]"), "_")  // ένα όνομα, όχι διαδρομή
            .trim()
        t = safeTake(t, max)
        return t.ifEmpty { null }
    }

    /** Πρώτοι [max] χαρακτήρες χωρίς να κόβεται μισό ζεύγος αντικατάστασης
     *  (surrogate pair) στο σύνορο. */
    private fun safeTake(s: String, max: Int): String {
        if (s.length <= max) return s
        var i = max
        // This never leaves a lone high surrogate. With max = 5 and s[4] a high surrogate, 4
        // characters are kept.
        if (s[i - 1].isHighSurrogate()) i -= 1
        return s.substring(0, i)
    }



    /** Message kinds that carry content. */
    /** Message kinds that must carry a file descriptor. */

    // ── inbound ──

    /** Longest text body kept. */
    private const val MAX_TEXT = 8000

    /** Accepts an avatar URL only if it is https on our own server's host; anything else is dropped. */
    private fun ourAvatar(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val ours = runCatching { java.net.URI(Api.BASE).host }.getOrNull() ?: return null
        val u = runCatching { java.net.URI(url) }.getOrNull() ?: return null
        // The host must match exactly, so subdomains and plain http are rejected.
        return if (u.scheme != "https" || u.host != ours) null else url
    }

    /** Validate a content message body by its kind (JSON kinds must parse + be in range), else trim. */
    private fun cleanBody(k: String, b: String?): String? = when (k) {
        "location" -> runCatching {
            val o = JSONObject(requireNotNull(b)); val lat = o.getDouble("lat"); val lng = o.getDouble("lng")
            // An out-of-range or NaN coordinate throws, and runCatching turns that into null, so
            // the whole message is dropped.
            require(lat in -90.0..90.0 && lng in -180.0..180.0 && !lat.isNaN() && !lng.isNaN())
            JSONObject().put("lat", lat).put("lng", lng).apply {
                // Accuracy is clamped to 0..100000 and truncated to a whole number, so 12.7 is
                // stored as 12.
                if (o.has("accuracy")) put("accuracy", o.optDouble("accuracy").coerceIn(0.0, 100_000.0).toLong())
                cleanName(o.optStr("label"), 200)?.let { put("label", it) }
            }.toString()
        }.getOrNull()
        "contact" -> runCatching {
            val o = JSONObject(requireNotNull(b)); val out = JSONObject()
            val uid = o.optLong("user_id", 0)
            // Profile fields are only copied for a positive user_id. A missing id reads as 0 and
            // skips them.
            if (uid > 0) {
                out.put("user_id", uid)
                o.optStr("username")?.takeIf { it.matches(Regex("^[A-Za-z0-9_.-]{1,40}$")) }?.let { out.put("username", it) }
                // A rejected avatar is written as JSON null, so the key is always present on a
                // linked card.
                out.put("avatar", ourAvatar(o.optStr("avatar")) ?: JSONObject.NULL)
                o.optStr("initials")?.let { out.put("initials", safeTake(it.replace(SNEAKY, ""), 3)) }
                o.optStr("color")?.takeIf { it.matches(Regex("^#[0-9a-fA-F]{6}$")) }?.let { out.put("color", it) }
            }
            val name = cleanName(o.optStr("name"), 120)
            // Only digits and "+-() " are kept, cut to 40 characters. A phone with none of these
            // becomes null.
            val phone = o.optStr("phone")?.filter { it.isDigit() || it in "+-() " }?.take(40)?.ifEmpty { null }
            require(name != null || phone != null)
            // When the name is missing, the phone number is shown as the name.
            out.put("name", name ?: phone).put("phone", phone ?: JSONObject.NULL).toString()
        }.getOrNull()
        else -> b?.let { safeTake(it, MAX_TEXT) }
    }

    /** Builds the msgs row for a message payload, or null if the payload is unusable. */
    private fun contentValues(ctx: Context, db: SQLiteDatabase, p: JSONObject, peer: Long, sender: Long, at: Long): ContentValues? {
        val kind = p.optString("k")
        val body = cleanBody(kind, p.optStr("b"))
        // Location and contact bodies are dropped when invalid. Other kinds only have their body
        // trimmed.
        if (kind == "location" && body == null) return null
        if (kind == "contact" && body == null) return null   // malformed card → drop
        val room = p.optStr("room")?.takeIf { it.matches(Regex("^[a-z0-9-]{1,40}$")) }
        // A call row without a valid room is not stored.
        if (kind.startsWith("call_") && room == null) return null
        // File kinds must carry a file descriptor.
        if (kind in FILE_KINDS && p.optJSONObject("f") == null) return null
        return ContentValues().apply {
            // id is the local row id, while uid keeps the sender's message id.
            put("id", allocId(db, at)); put("uid", p.optString("id")); put("peer", peer); put("sender", sender)
            put("kind", kind); put("body", body)
            // The given time, not the local clock.
            put("at", at)
            // Quote: only kept if it carries a real message id — the sender-supplied q is otherwise ignored.
            p.optJSONObject("rp")?.let { r ->
                r.optStr("id")?.takeIf { it.matches(HEX32) }?.let { rid ->
                    put("reply_uid", rid); put("reply_quote", r.optStr("q")?.let { safeTake(it, 1000) })
                }
            }
            put("fwd", cleanName(p.optStr("fw"), 120))
            put("grp", p.optStr("g")?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{1,40}$")) })
            if (kind.startsWith("call_")) { put("room", room) }
            // Attached media: pick a fresh local filename, but store the blob descriptor only if every
            // one of its fields is well-formed.
            var fd = p.optJSONObject("f"); if (fd != null && kind !in FILE_KINDS) fd = null
            fd?.let { f ->
                val name = cleanName(f.optStr("name"), 255); val mime = f.optStr("mime")?.takeIf { it.matches(Regex("^[a-z]+/[A-Za-z0-9.+-]{1,80}$")) }
                // The local filename is always random. The sender's name only affects the
                // extension, via safeExt.
                put("media", Le2e.randomId() + "." + safeExt(name, mime, kind))
                val blob = f.optString("blob"); val key = f.optString("key"); val np = f.optString("np"); val sha = f.optString("sha")
                // Base64 lengths: 44 characters encode 32 bytes and 12 encode 9. If any field
                // fails, the row is kept without a blob.
                if (blob.matches(BLOB_ID) && key.length == 44 && key.matches(B64) &&
                    np.length == 12 && np.matches(B64) && sha.length == 44 && sha.matches(B64)) {
                    put("blob", JSONObject().put("id", blob).put("key", key).put("np", np).put("sha", sha).toString())
                }
                // The size is clamped to 0..2^32 bytes (4 GiB).
                put("file_name", name); put("file_size", f.optLong("size").coerceIn(0, 4_294_967_296L)); put("mime", mime)
                f.optInt("w").let { w -> val h = f.optInt("h")
                    // Width and height are stored together or not at all.
                    if (w in 1..20000 && h in 1..20000) { put("width", w); put("height", h) } }
                // The duration is capped at one day (86,400,000 ms).
                if (f.has("dur")) put("duration_ms", f.optLong("dur").coerceIn(0, 86_400_000))
                // "5, 120,x" becomes "5,100": non-numbers are dropped, values are clamped to
                // 0..100, and at most 200 are kept.
                f.optStr("wave")?.split(',')?.mapNotNull { it.trim().toIntOrNull()?.coerceIn(0, 100) }?.take(200)
                    ?.takeIf { it.isNotEmpty() }?.let { put("waveform", it.joinToString(",")) }
            }
            // A shared link card is stored on its own.
            p.optJSONObject("lp")?.let { lp -> storePreview(ctx, db, lp) }
            // This uses the local clock, unlike "at", which is taken from the payload.
            put("changed", now())
        }
    }

    /** Stores relayed message history: content messages with their reactions, then per-chat pin/mute flags. */
    private fun applyHistory(ctx: Context, db: SQLiteDatabase, p: JSONObject) {
        val items = p.optJSONArray("items") ?: JSONArray()
        for (i in 0 until items.length()) {
            val it = items.optJSONObject(i) ?: continue
            val id = it.optString("id"); if (!id.matches(Regex("^[0-9a-f]{32}$"))) continue
            val k = it.optString("k"); if (k !in CONTENT) continue // a history item is a real message, never control
            // An item without "at" is stamped with the current time.
            val v = contentValues(ctx, db, it, it.optLong("peer"), it.optLong("sender"), it.optLong("at", now())) ?: continue
            v.put("ended", if (it.optBoolean("ended")) 1 else 0)
            v.put("edited", if (it.optBoolean("edited")) 1 else 0)
            if (it.optLong("pinned_at") > 0) v.put("pinned_at", it.optLong("pinned_at"))
            v.put("delivered", if (it.optBoolean("delivered")) 1 else 0)
            v.put("read", if (it.optBoolean("read")) 1 else 0)
            v.put("fx_done", 1)
            // IGNORE: never overwrite a message we already have locally.
            if (db.insertWithOnConflict("msgs", null, v, SQLiteDatabase.CONFLICT_IGNORE) <= 0L) continue
            it.optJSONArray("rx")?.let { rx -> for (r in 0 until rx.length()) {
                val e = rx.optJSONArray(r) ?: continue
                db.insertWithOnConflict("reactions", null, ContentValues().apply {
                    // Each reaction entry is [user, emoji], with the emoji cut to 32 characters.
                    put("uid", it.optString("id")); put("user", e.optLong(0)); put("emoji", safeTake(e.optString(1), 32)); put("at", now())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            } }
        }
        (p.optJSONArray("chats") ?: JSONArray()).let { cs -> for (i in 0 until cs.length()) {
            val o = cs.optJSONObject(i) ?: continue
            // On a conflict, REPLACE deletes and reinserts the row, so any columns not set here
            // fall back to their defaults.
            db.insertWithOnConflict("chats", null, ContentValues().apply {
                put("peer", o.optLong("peer")); put("pinned", if (o.optBoolean("pinned")) 1 else 0); put("muted", if (o.optBoolean("muted")) 1 else 0)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        } }
    }



    /** Apply a decrypted control record of kind [k] belonging to the chat with [peer]. */
    private fun applyControl(
        ctx: Context,
        database: SQLiteDatabase,
        inc: E2e.Incoming,
        p: JSONObject,
        k: String,
        peer: Long,
        own: Boolean,
        me: Long,
        t: Long,
    ) {
        when (k) {
            "del" -> for (uid in uids(p)) {
                // Capture the blob before the message is wiped, so its server id is still known.
                val blob: String? = if (own) null else database.rawQuery(
                    "SELECT blob FROM msgs WHERE uid = ? AND peer = ?",
                    arrayOf(uid, peer.toString()),
                ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
                markDeleted(ctx, database, peer, uid)
                if (blob != null) {
                    val sid = runCatching { JSONObject(blob).optString("id") }.getOrNull()
                    // Runs outside this call. With the SupervisorJob, a failing launch does not
                    // cancel the others.
                    if (!sid.isNullOrEmpty()) scope.launch { releaseBlob(ctx, sid) }
                }
            }
            "dlv" -> if (!own) {
                // Only my own sent messages in this chat can be marked delivered by the peer.
                inList(
                    database,
                    "UPDATE msgs SET delivered = 1, changed = $t " +
                        "WHERE peer = $peer AND sender = $me AND uid IN",
                    uids(p),
                )
            }
            "pin" -> database.execSQL(
                "UPDATE msgs SET pinned_at = ?, changed = ? WHERE uid = ? AND peer = ? AND deleted = 0",
                arrayOf(if (p.optBoolean("p")) inc.serverAt else null, t, p.optString("t"), peer),
            )
            "sig" -> {
                val uid = p.optString("t")
                val sig = p.optStr("s")
                val st = p.optLong("st")
                // Dropped silently unless the uid is 32 lowercase hex characters, the signature is
                // 80 to 100 characters long and the timestamp is positive.
                if (Regex("^[0-9a-f]{32}$").matches(uid) && sig != null && sig.length in 80..100 &&
                    st > 0
                ) {
                    database.insertWithOnConflict(
                        "sigs",
                        null,
                        ContentValues().apply {
                            put("uid", uid)
                            put("user", inc.fromUser)
                            put("ts", st)
                            put("sig", sig)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                    // Bumped only when a signature row was actually written.
                    sigVersion.intValue++
                }
            }
            "hide" -> if (own) {
                inList(
                    database,
                    "UPDATE msgs SET hidden = 1, changed = $t WHERE peer = $peer AND uid IN",
                    uids(p),
                )
            }
            "pref" -> if (own) {
                // Creates the chat row first, because the update below changes nothing for a
                // missing row. IGNORE keeps existing settings.
                database.insertWithOnConflict(
                    "chats",
                    null,
                    ContentValues().apply { put("peer", peer) },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
                val values = ContentValues()
                if (p.has("pinned")) values.put("pinned", if (p.optBoolean("pinned")) 1 else 0)
                if (p.has("muted")) values.put("muted", if (p.optBoolean("muted")) 1 else 0)
                if (p.optBoolean("clear")) {
                    // Everything up to the newest stored id counts as cleared; a chat with no
                    // messages gets 0.
                    values.put("cleared", maxId(database, peer))
                    // Put after the "pinned" key is read, so clearing always unpins, even when the
                    // same record asks to pin.
                    values.put("pinned", 0)
                }
                // An empty ContentValues is not passed to update.
                if (values.size() > 0) database.update("chats", values, "peer = ?", arrayOf(peer.toString()))
            }
            "read" -> if (!own) {
                inList(
                    database,
                    "UPDATE msgs SET delivered = 1, read = 1, changed = $t " +
                        "WHERE peer = $peer AND sender = $me AND uid IN",
                    uids(p),
                )
            } else {
                // Read on another of my devices: the peer's messages count as read here too.
                inList(
                    database,
                    "UPDATE msgs SET read = 1, changed = $t " +
                        "WHERE peer = $peer AND sender = $peer AND uid IN",
                    uids(p),
                )
            }
            "react" -> {
                val uid = p.optString("t")
                val e = p.optStr("e")?.let { safeTake(it, 32) }
                if (!own) noteReaction(database, peer, uid, e, me)
                // A missing or empty emoji removes this user's reaction.
                if (e.isNullOrEmpty()) {
                    database.delete("reactions", "uid = ? AND user = ?", arrayOf(uid, inc.fromUser.toString()))
                } else {
                    database.insertWithOnConflict(
                        "reactions",
                        null,
                        ContentValues().apply {
                            put("uid", uid)
                            put("user", inc.fromUser)
                            put("emoji", e)
                            put("at", t)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                }
                // The message is marked changed even when the reaction row did not change.
                touch(database, peer, listOf(uid))
            }
            "callend" -> {
                val room = p.optString("room")
                endCallRows(database, room, peer, p.optStr("r"), p.optLong("d"), t)
            }
            else -> {}
        }
    }

    /** The string at [k], or null when it is missing, JSON null or empty. */
    internal fun JSONObject.optStr(k: String): String? =
        if (isNull(k)) null else optString(k).ifEmpty { null }

    /** Message uids in "t": a single uid, or an array of at most 500 well-formed uids. */
    private fun uids(p: JSONObject): List<String> {
        // A non-array "t" gives at most one uid.
        val array = p.optJSONArray("t") ?: return listOfNotNull(p.optStr("t"))
        // Only the first 500 entries are considered, which keeps the IN list within SQLite's
        // host-parameter limit. Malformed entries are then dropped, so the result may be shorter.
        return (0 until minOf(array.length(), 500))
            .map { array.optString(it) }
            .filter { Regex("^[0-9a-f]{32}$").matches(it) }
    }

    /** Runs [sqlPrefix] followed by an `(?, ?, …)` list bound to [list]; does nothing for an empty list. */
    internal fun inList(database: SQLiteDatabase, sqlPrefix: String, list: List<String>) {
        if (list.isEmpty()) return
        // For example, three uids give "(?,?,?)". Only the uids are bound; callers interpolate
        // numeric values alone into the prefix.
        database.execSQL("$sqlPrefix (${list.joinToString(",") { "?" }})", list.toTypedArray())
    }

    private fun touch(database: SQLiteDatabase, peer: Long, list: List<String>) {
        inList(database, "UPDATE msgs SET changed = ${now()} WHERE peer = $peer AND uid IN", list)
    }

    private fun maxId(database: SQLiteDatabase, peer: Long): Long =
        database.rawQuery("SELECT MAX(id) FROM msgs WHERE peer = ?", arrayOf(peer.toString())).use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L
        }

    internal fun markDeleted(ctx: Context, database: SQLiteDatabase, peer: Long, uid: String) {
        database.rawQuery("SELECT media FROM msgs WHERE uid = ? AND peer = ?", arrayOf(uid, peer.toString())).use {
            if (it.moveToFirst() && !it.isNull(0)) File(mediaDir(ctx), it.getString(0)).delete()
        }
        // The row is kept with deleted = 1, while its content and pin are cleared.
        database.execSQL(
            "UPDATE msgs SET deleted = 1, body = NULL, blob = NULL, pinned_at = NULL, changed = ? WHERE uid = ? AND peer = ?",
            arrayOf(now(), uid, peer),
        )
        database.delete("reactions", "uid = ?", arrayOf(uid))
    }

    /** A short alphanumeric file extension taken from [name], else derived from [mime] and [kind]. */
    internal fun safeExt(name: String?, mime: String?, kind: String): String {
        // For example, "Clip.MP4" gives "mp4" and "a.tar.gz" gives "gz". A name with no dot gives
        // "", which falls through to the mime and kind.
        val ext = name?.substringAfterLast('.', "")
            ?.lowercase(Locale.ROOT)
            ?.filter { it.isLetterOrDigit() }
            ?.take(8)
        // Voice and video notes never take their extension from the name.
        if (!ext.isNullOrEmpty() && kind != "voice" && kind != "video_note") return ext
        return when {
            kind == "video_note" -> "mp4"
            // Checked before the voice default, so a voice note with an ogg or webm mime keeps
            // that container.
            mime != null && mime.contains("webm") -> "webm"
            mime != null && mime.contains("ogg") -> "ogg"
            kind == "voice" -> "m4a"
            kind == "photo" -> when (mime) {
                "image/png" -> "png"
                "image/gif" -> "gif"
                "image/webp" -> "webp"
                else -> "jpg"
            }
            kind == "video" -> "mp4"
            else -> "bin"
        }
    }

    /** Sends a stored message: one at a time per chat, and within the shared upload slots. */
    internal suspend fun deliver(
        ctx: Context,
        id: Long,
        onProgress: (Float) -> Unit,
        onWaiting: (Boolean) -> Unit,
    ) {
        // A row removed before sending ends with a 404.
        val row = row(ctx, id) ?: throw ApiException(404, "Message not found")
        val peer = row["peer"] as Long
        val mutex = sendQueues.getOrPut(peer) { Mutex() }
        // The per-chat lock is taken before the upload permit, so a message waiting behind another
        // in its own chat holds no shared slot.
        mutex.withLock {
            uploadSlots.withPermit {
                deliverNow(ctx, id, onProgress, onWaiting)
            }
        }
    }


    /**
     * With a SupervisorJob, one failed upload does not cancel the others.
     */

    // Uids of messages whose attachment upload is running in this process.

    // Ids of message rows whose unfinished upload has been picked up again.

    // Upload progress of an attachment, per row.

    // Whether an attachment upload is waiting, per row.

    /**
     * The snapshot maps are only written from the main thread through this.
     */
    internal fun onMain(block: () -> Unit) { mainHandler.post { block() } }

    // Encrypts a stored attachment, uploads it for the peer's devices, sends the payload and
    // marks the row sent. The encrypted copy in the cache is removed either way.
    private suspend fun deliverNow(
        ctx: Context,
        id: Long,
        onProgress: (Float) -> Unit,
        onWaiting: (Boolean) -> Unit,
    ) {
        val msg = row(ctx, id) ?: throw ApiException(404, "Message not found")
        val peer = msg["peer"] as Long
        val uid = msg["uid"] as String
        val kind = msg["kind"] as String
        val src = File(mediaDir(ctx), msg["media"] as String)
        if (!src.exists()) {
            throw ApiException(410, "The file is gone from this phone.")
        }
        val mime = msg["mime"] as String? ?: "application/octet-stream"
        val fileName = msg["file_name"] as String?
        val width = (msg["width"] as Long?)?.toInt()
        val height = (msg["height"] as Long?)?.toInt()
        val durationMs = msg["duration_ms"] as Long?
        val waveform = msg["waveform"] as String?
        val caption = if (kind != "voice" && kind != "video_note") msg["body"] as String? else null
        val blob = File(ctx.cacheDir, "$uid.blob")
        Typing.send(ctx, peer, kind)
        val started = now()
        Log.i("LeonUpload", "deliver $kind ${src.length()} B")
        try {
            val targets: List<E2e.Target> = untilThrough(onWaiting) { E2e.targets(ctx, peer) }
            Log.i("LeonUpload", "targets ${targets.size} after ${now() - started} ms")
            // The peer must own at least one listed device. Other targets alone are not enough,
            // while messages to oneself skip this check.
            if (peer != me(ctx) && targets.none { it.user == peer }) {
                throw ApiException(409, nameOf(ctx, peer) + " needs to update Leon Community before they can receive files.")
            }
            if (targets.isNotEmpty()) {
                val key = Le2e.encryptFileTo(src, blob) { onProgress(it) }
                val blobId = E2e.uploadResumable(
                    ctx, peer, blob, targets.map { it.device },
                    { p ->
                        onProgress(p)
                        // The typing signal is sent again on each progress step while the upload
                        // runs.
                        Typing.send(ctx, peer, kind)
                    },
                    onWaiting,
                    RememberBlobSent(ctx, uid),
                )
                val file = JSONObject().put("blob", blobId).put("key", key.key)
                    .put("np", key.np).put("sha", key.sha256)
                    .put("size", key.size).put("mime", mime)
                if (kind != "voice" && kind != "video_note" && fileName != null) {
                    file.put("name", fileName)
                }
                if (width != null) file.put("w", width)
                if (height != null) file.put("h", height)
                if (durationMs != null) file.put("dur", durationMs)
                // An empty waveform is omitted just like a missing one.
                if (!waveform.isNullOrEmpty()) file.put("wave", waveform)
                val payload = basePayload(uid, peer, kind, caption).put("f", file)
                (msg["grp"] as String?)?.let { payload.put("g", it) }
                (msg["fwd"] as String?)?.let { payload.put("fw", it) }
                (msg["reply_uid"] as String?)?.let { payload.put("rp", JSONObject().put("id", it)) }
                untilThrough(onWaiting) { deliverNowPayload(ctx, peer, payload, uid) }
            }
            // With no target devices, which only gets past the check above when the peer is this
            // user, nothing is uploaded and the row is still marked sent.
            db(ctx).writableDatabase.execSQL(
                "UPDATE msgs SET sent = 1, changed = ? WHERE id = ?",
                arrayOf(now(), id)
            )
            onProgress(1.0f)
            Log.i("LeonUpload", "delivered $kind in ${now() - started} ms")
        } finally {
            // Runs on success and failure alike, so a retry always encrypts the stored file again
            // rather than reusing a stale blob.
            blob.delete()
        }
    }

    // Ends calls this device started that never got an end row, unless a call is on screen.
    private fun endStaleCalls(ctx: Context) {
        if (CallActivity.isActive) return
        val stale = db(ctx).query(
            "SELECT DISTINCT room FROM msgs WHERE sender = ? AND kind LIKE 'call_%' AND ended = 0 AND room IS NOT NULL AND at < ?",
            arrayOf<Any?>(me(ctx), now() - 120000)
        ) { it.getString(0) }
        for (room in stale) {
            try {
                // The query excludes null rooms. Errors are swallowed so one room cannot stop the
                // rest from ending.
                callEnded(ctx, room!!)
            } catch (_: Exception) {
            }
        }
    }

    // Picks up attachments of this user that were never sent and are not uploading already.
    private fun resumeUploads(ctx: Context) {
        val me = me(ctx)
        val rows = db(ctx).query(
            "SELECT id, uid FROM msgs WHERE sender = ? AND sent = 0 AND media IS NOT NULL AND deleted = 0 AND hidden = 0 ORDER BY id",
            arrayOf<Any?>(me)
        ) { it.getLong(0) to it.getString(1) }
        for ((id, uid) in rows) {
            // add returns false when the row is already being resumed, so each row gets one resume
            // at a time.
            if (uid !in uploading && resuming.add(id)) {
                // Progress is set to zero before the launch so the row shows it at once.
                onMain { resendProgress[id] = 0f }
                scope.launch {
                    try {
                        deliver(
                            ctx, id,
                            { p -> onMain { resendProgress[id] = p } },
                            { w -> onMain { resendWaiting[id] = w } },
                        )
                    } catch (_: Exception) {
                    } finally {
                        // Cleared even after a failure, so a later call can pick the row up again.
                        resuming.remove(id)
                        onMain {
                            resendProgress.remove(id)
                            resendWaiting.remove(id)
                        }
                    }
                }
            }
        }
    }

    // The kv key under which a sent message is remembered; a new one is ordered by time.
    private fun sentKey(ctx: Context, uid: String): String =
        db(ctx).query("SELECT k FROM kv WHERE k LIKE ? LIMIT 1", arrayOf<Any?>("sent:%:$uid")) { it.getString(0) }
            .firstOrNull() ?: "sent:%013d:%s".format(now(), uid)



    /** Sent records older than this are forgotten. */
    private const val SENT_TTL_MS = 31L * 24 * 3600 * 1000

    /** Appends the batch id and the blob id, when given, to the sent record of message [uid]. */
    @Synchronized
    internal fun rememberSent(ctx: Context, uid: String, batch: String? = null, blobId: String? = null) {
        // The @Synchronized read-modify-write keeps concurrent appends to the same record from
        // overwriting each other.
        val k = sentKey(ctx, uid)
        val cur = db(ctx).kv(k)
        // On first use the record starts with empty "b" and "f" arrays, so the appends below
        // always find them.
        val j = if (cur != null) JSONObject(cur)
            else JSONObject().put("b", JSONArray()).put("f", JSONArray())
        batch?.let { j.getJSONArray("b").put(it) }
        blobId?.let { j.getJSONArray("f").put(it) }
        db(ctx).putKv(k, j.toString())
    }


    /**
     * Forgets the sent record of message [uid] and retracts its batches and blobs in the
     * background.
     */
    fun retractSent(ctx: Context, uid: String) {
        val k = sentKey(ctx, uid)
        val cur = db(ctx).kv(k) ?: return
        val j = JSONObject(cur)
        // Drop the local record before the retraction runs.
        db(ctx).putKv(k, null)
        // Both arrays are read before the launch, so the background work does not depend on the
        // record just deleted.
        val batches = j.getJSONArray("b")
        val files = j.getJSONArray("f")
        scope.launch {
            try {
                E2e.retract(ctx, (0 until batches.length()).map { batches.getString(it) },
                    (0 until files.length()).map { files.getString(it) })
            } catch (e: Exception) {
                // Best effort; failures are ignored.
            }
        }
    }

    /** Deletes sent records whose key sorts before the key of the cutoff time. */
    private fun forgetOldSent(ctx: Context) {
        // The 13-digit zero padding makes string order match numeric order for keys padded the
        // same way, e.g. cutoff 5 gives "sent:0000000000005".
        val cutoff = now() - SENT_TTL_MS
        db(ctx).writableDatabase.delete(
            "kv",
            "k LIKE 'sent:%' AND k < ?",
            arrayOf(String.format("sent:%013d", cutoff)),
        )
    }

    private fun control(kind: String, to: Long): JSONObject =
        JSONObject().put("k", kind).put("to", to).put("ts", now())

    /** Stores the payload in the outbox table; it is sent when the outbox is flushed. */
    private fun queue(
        ctx: Context,
        to: Long,
        payload: JSONObject,
        uid: String? = null,
        local: Boolean = false,
        push: Boolean = true,
        /** Stored in the payload as "_w" when given. */
        pushType: String? = null,
    ) {
        if (pushType != null) payload.put("_w", pushType)
        db(ctx).writableDatabase.insert(
            "outbox",
            null,
            ContentValues().apply {
                put("to_user", to)
                // This mutates the caller's payload, which also keeps "_w" when given.
                put("payload", payload.put("_n", if (push) 1 else 0).toString())
                put("uid", uid)
                put("own_only", if (local) 1 else 0)
                put("created", now())
            },
        )
    }

    suspend fun flushOutbox(ctx: Context) {
        // Mutex is not reentrant, so flushOutboxLocked must not call flushOutbox.
        outboxLock.withLock { flushOutboxLocked(ctx) }
    }


    /**
     * Try to deliver everything waiting in the outbox, oldest first, and
     * stop at the first connection failure so ordering survives the offline
     * gap.
     */
    private suspend fun flushOutboxLocked(ctx: Context) {
        // Rows go in queue order, 200 per pass at most.
        val rows = db(ctx).query(
            "SELECT id, to_user, payload, uid, own_only, created FROM outbox ORDER BY id LIMIT 200",
            emptyArray(),
        ) {
            listOf<Any?>(
                it.getLong(0), it.getLong(1), it.getString(2),
                if (it.isNull(3)) null else it.getString(3),
                it.getInt(4), it.getLong(5)
            )
        }
        val me = me(ctx)
        val unreachable = HashSet<Long>()
        for (row in rows) {
            val id = row[0] as Long
            val to = row[1] as Long
            val body = JSONObject(row[2] as String)
            val uid = row[3] as String?
            val notify = body.optInt("_n", 1) == 1
            body.remove("_n")
            val wrapped = body.optString("_w").ifEmpty { null }
            body.remove("_w")
            // Skipping only after the control keys are stripped keeps one unreachable recipient's
            // later rows queued in order, while other recipients still get their rows sent.
            if (to in unreachable) continue
            try {
                // Own-only rows and messages to oneself skip the reachability check.
                if (row[4] != 1 && to != me && !E2e.canReach(ctx, to)) {
                    unreachable.add(to)
                    continue
                }
                // The body carries `_lp` as the "already tried" guard so the
                // preview fetch runs once, whatever it returned; the result is
                // saved into the stored outbox copy before any send attempt.
                if (body.optString("k") == "text" && !(body.has("lp") || body.optBoolean("_lp"))) {
                    body.put("_lp", true)
                    val url = Previews.firstUrl(body.optString("b"))
                    if (url != null) {
                        val preview = Previews.fetch(url)
                        if (preview != null) {
                            body.put("lp", preview)
                            db(ctx).tx { FlushOutboxPreviewWriter(ctx, preview)(it) }
                        }
                    }
                    // The stored copy gets `_n` and `_w` back because they were stripped from
                    // `body`. It keeps `_lp`, so a retry skips the preview fetch.
                    db(ctx).writableDatabase.update(
                        "outbox",
                        ContentValues().apply {
                            put(
                                "payload",
                                JSONObject(body.toString()).put("_n", if (notify) 1 else 0).apply {
                                    if (wrapped != null) put("_w", wrapped)
                                }.toString(),
                            )
                        },
                        "id = ?",
                        arrayOf(id.toString()),
                    )
                }
                // The guard flag only belongs in the stored copy, never in the sent body.
                body.remove("_lp")
                // Progress is tracked only for rows with a `uid` that are not own-only.
                E2e.send(
                    ctx,
                    to,
                    body,
                    row[4] == 1,
                    notify,
                    wake = wrapped,
                    onBatch = if (uid != null) FlushOutboxRememberSent(ctx, uid) else null,
                    onProgress = if (uid != null && row[4] != 1) { progress ->
                        db(ctx).tx {
                            it.update(
                                "sending",
                                ContentValues().apply { put("progress", progress) },
                                "uid = ?",
                                arrayOf(uid),
                            )
                        }
                    } else null,
                )
                // Outbox and progress rows are removed together, and only after `send` returns, so
                // a throw leaves both for the next pass.
                db(ctx).tx {
                    FlushOutboxDelete(id, uid)(it)
                    if (uid != null) it.delete("sending", "uid = ?", arrayOf(uid))
                }
                if (uid != null && row[4] != 1) {
                    LiveSocket.local(to)
                }
                Log.i(
                    "LeonSend",
                    body.optString("k") + " sent " + (now() - row[5] as Long) + " ms after it was queued",
                )
            } catch (e: ApiException) {
                // Client errors other than auth, timeout, conflict and rate limit will never succeed
                if (e.code in 400 until 500 && e.code !in listOf(401, 408, 409, 429)) {
                    Log.w("LeonE2E", "dropping outbox $id: ${e.code} ${e.message}")
                    // A row that can never succeed is dropped so it cannot block the queue
                    // forever.
                    db(ctx).writableDatabase.delete("outbox", "id = ?", arrayOf(id.toString()))
                    continue
                }
                // Auth, timeout, conflict, rate-limit and non-4xx errors end the whole pass, so no
                // later row overtakes this one.
                return
            } catch (e: IOException) {
                return
            }
        }
    }

    fun knownPerson(ctx: Context, id: Long): JSONObject? = db(ctx)
        .query(
            "SELECT json FROM people WHERE id = ?",
            arrayOf<Any>(id),
        ) { JSONObject(it.getString(0)) }
        .firstOrNull()

  fun isMuted(ctx: Context, peer: Long): Boolean =
      db(ctx).long("SELECT COUNT(*) FROM chats WHERE peer = ? AND muted = 1", peer) > 0

  /** id -> profile object. */
  private fun people(ctx: Context): Map<Long, JSONObject> =
      db(ctx).query("SELECT id, json FROM people") { it.getLong(0) to JSONObject(it.getString(1)) }.toMap()

  /** Refreshes profiles for [ids], skipping ones cached within [maxAgeMs] unless [active]; the fetch runs on Dispatchers.IO. */
  internal suspend fun refreshPeople(ctx: Context, ids: Collection<Long>, active: Boolean, maxAgeMs: Long) {
    if (ids.isEmpty()) return
    // A profile counts as fresh when it was cached within the last maxAgeMs.
    val fresh = db(ctx).query("SELECT id FROM people WHERE at > ?", now() - maxAgeMs) { it.getLong(0) }.toSet()
    val stale = ids.filter { !fresh.contains(it) }
    if (stale.isEmpty() && !active) return
    withContext(Dispatchers.IO) {
      coroutineScope {
        // One /community/people request for the stale ids; a failure leaves them stale.
        com.example.leoncommunity.e2e.refreshPeople(stale, active, ctx, ids)
      }
    }
  }

  internal fun previewText(kind: String, body: String?, fileName: String?): String = when (kind) {
    "photo" -> "🖼 ${body ?: "Photo"}"
    "video" -> "🎬 ${body ?: "Video"}"
    "voice" -> "🎤 Voice message"
    "video_note" -> "📹 Video message"
    "file" -> "📎 ${fileName ?: "File"}"
    "audio" -> "🎵 ${fileName ?: "Music"}"
    "contact" -> { val n = runCatching { JSONObject(body ?: "").optString("name") }.getOrNull(); "👤 ${n?.takeIf { it.isNotEmpty() } ?: "Contact"}" }
    "location" -> { val l = runCatching { JSONObject(body ?: "").optString("label") }.getOrNull(); "📍 ${l?.takeIf { it.isNotEmpty() } ?: "Location"}" }
    "call_voice" -> "📞 Voice call"
    "call_video" -> "📹 Video call"
    else -> body ?: ""
  }

  internal fun previewOf(c: Cursor): String = previewText(c.str("kind")!!, c.str("body"), c.str("file_name"))

  private fun cleared(ctx: Context, peer: Long): Long =
      db(ctx).long("SELECT cleared FROM chats WHERE peer = ?", peer)

  internal fun toMessage(ctx: Context, c: Cursor, me: Long): Message {
    val kind = c.str("kind")!!
    val from = c.lng("sender")!!
    val del = c.bool("deleted")
    val at = iso(c.lng("at")!!)
    // A deleted message carries no body, media, reactions or reply.
    if (del) return Message(c.lng("id")!!, from, from == me, kind, null, null, null, true, at, deleted = true)
    val uid = c.str("uid")!!
    val call = kind.startsWith("call_")
    // Reactions grouped by emoji, in first-reacted order.
    val reactions = db(ctx).query(
      "SELECT emoji, COUNT(*) AS n, SUM(CASE WHEN user = ? THEN 1 ELSE 0 END) AS mine, MIN(at) AS first FROM reactions WHERE uid = ? GROUP BY emoji ORDER BY first", me, uid) {
      Reaction(it.getString(0), it.getInt(1), it.getInt(2) > 0)
    }
    val replyUid = c.str("reply_uid"); val replyQuote = c.str("reply_quote")
    val reply: ReplyRef? = if (replyUid != null) {
      db(ctx).query("SELECT id, sender, kind, body, file_name, duration_ms, media, deleted FROM msgs WHERE uid = ? AND peer = ?", replyUid, c.lng("peer"),
        map = ReplyRefFromCursor(me, replyQuote)).firstOrNull() ?: ReplyRef(0, false, replyQuote ?: "Message", replyQuote != null)
    } else null
    // Voice and video_note bodies are dropped. A read message always counts as delivered. Own
    // messages are always fxSeen, and others' messages are always sent.
    return Message(c.lng("id")!!, from, from == me, kind,
      if (kind == "voice" || kind == "video_note") null else c.str("body"), if (call) c.str("room") else null, if (call) c.bool("ended") else null, c.bool("read"), at, c.str("media"),
      c.lng("duration_ms"), c.str("waveform")?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList(),
      reactions, reply, c.str("fwd"), c.bool("edited"), pinned = c.lng("pinned_at") != null, delivered = c.bool("delivered") || c.bool("read"),
      fileName = c.str("file_name"), fileSize = c.lng("file_size"), mime = c.str("mime"),
      width = c.int_("width"), height = c.int_("height"), group = c.str("grp"),
      fxDone = from == me || c.bool("fx_done"), sent = from != me || c.bool("sent"))
  }

  /** uids with an in-flight upload; message queries leave them out. */

  private fun messages(ctx: Context, where: String, args: Array<Any?>, order: String = "id ASC", limit: Int = 200): List<Message> {
    val me = me(ctx)
    val pending = uploading.toList()
    // Uids still uploading are inlined as SQL string literals with each single quote doubled, so a
    // quote inside a uid stays inside its literal. The list is a snapshot, so an upload that
    // starts after this line is not filtered out.
    val w = if (pending.isEmpty()) where else "($where) AND uid NOT IN (${pending.joinToString(",") { "'" + it.replace("'", "''") + "'" }})"
    return db(ctx).query("SELECT * FROM msgs WHERE $w ORDER BY $order LIMIT $limit", *args) { toMessage(ctx, it, me) }
  }

  /** Retries [block] on IOException and on ApiException except 4xx other than 408 and 429, backing off from
      1 s up to 8 s; [onWaiting] reports whether a retry is pending. */
  private suspend fun <T> untilThrough(onWaiting: (Boolean) -> Unit, block: suspend () -> T): T {
    var backoff = 1000L
    while (true) {
      try {
        val r = block(); onWaiting(false); return r
      } catch (e: IOException) {
        Log.w("LeonUpload", "retrying: $e")
      } catch (e: ApiException) {
        Log.w("LeonUpload", "retrying: HTTP ${e.code} ${e.message}")
        // Other 4xx codes are rethrown at once. 408, 429, 5xx and IOException go on to another
        // attempt.
        if (e.code in 400..499 && e.code != 408 && e.code != 429) throw e
      }
      // Waits 1 s, 2 s, 4 s, 8 s, then stays at 8 s for every later attempt, with no limit on
      // attempts.
      onWaiting(true); delay(backoff); backoff = minOf(backoff * 2, 8000)
    }
  }

  internal fun byId(ctx: Context, id: Long): Message? = messages(ctx, "id = ?", arrayOf(id)).firstOrNull()

  /**
   * Falls back to "They" when the profile is missing or its name is empty.
   */
  private fun nameOf(ctx: Context, user: Long) = people(ctx)[user]?.optString("name").orEmpty().ifEmpty { "They" }

  /**
   * The whole msgs row by column name (see [snapshot]).
   */
  private fun row(ctx: Context, id: Long): Map<String, Any?>? =
      db(ctx).query("SELECT * FROM msgs WHERE id = ?", id) { c -> c.snapshot() }.firstOrNull()


    suspend fun contacts(ctx: Context, active: Boolean, network: Boolean = true): List<Contact> {
        val t0 = now()
        // Sync failures are logged and swallowed, so the list still comes from the local database.
        if (network) try { Chat.sync(ctx) } catch (e: Exception) { Log.w("LeonE2E", "sync: $e") }
        Log.d("LeonE2E", "contacts: sync took ${now() - t0} ms")
        val myId = me(ctx)
        val db = db(ctx)
        val prefs = db.query(
            "SELECT peer, pinned, muted, cleared FROM chats", emptyArray<Any>(),
        ) { it.lng("peer")!! to Triple(it.int_("pinned") == 1, it.int_("muted") == 1, it.lng("cleared")) }
            .toMap()
        // Only peers with a message after the cleared marker belong in the list.
        val rawPeers = db.query("SELECT DISTINCT peer FROM msgs WHERE hidden = 0",
            emptyArray<Any>()) { it.lng("peer")!! }
        // One COUNT query per peer; with no chats row the cleared marker is 0, so any visible
        // message keeps the peer.
        val peers = rawPeers.filter { p ->
            val cl = prefs[p]?.third ?: 0L
            db.long("SELECT COUNT(*) FROM msgs WHERE peer = ? AND hidden = 0 AND id > ?",
                p, cl) > 0
        }
        val t1 = now()
        // Wait for the people refresh only when someone is not known yet;
        // otherwise refresh in the background.
        if (network) {
            val known = db.query("SELECT id FROM people", emptyArray<Any>()) { it.lng("id") }.toSet()
            if ((peers + myId).any { it !in known }) {
                // Blocking here keeps unknown peers in the list; the mapping below drops any peer
                // without a people entry.
                refreshPeople(ctx, peers + myId, active, 15_000)
            } else {
                scope.launch { runCatching { refreshPeople(ctx, peers + myId, active, 60 * 60_000) } }
            }
        }
        Log.d("LeonE2E", "contacts: people took ${now() - t1} ms")
        val people = people(ctx)
        val inbox = peers.mapNotNull { peerId ->
            val peer = people[peerId] ?: return@mapNotNull null
            val cl = prefs[peerId]?.third ?: 0L
            val where = "peer = $peerId AND hidden = 0 AND id > $cl"
            // A non-deleted last message is preferred; a deleted one is shown only when every
            // message after the cleared marker is deleted.
            val last = db.query("SELECT * FROM msgs WHERE $where AND deleted = 0 ORDER BY id DESC LIMIT 1",
                emptyArray<Any>()) { it.snapshot() }.firstOrNull()
                ?: db.query("SELECT * FROM msgs WHERE $where ORDER BY id DESC LIMIT 1",
                    emptyArray<Any>()) { it.snapshot() }.firstOrNull() ?: return@mapNotNull null
            // Unread messages sent by the peer (none in the chat with myself).
            val unread = db.query(
                "SELECT kind, body, file_name, at FROM msgs WHERE $where AND deleted = 0 " +
                    "AND sender = ? AND sender != ? AND read = 0 ORDER BY id",
                arrayOf<Any>(peerId, myId)
            , ContactUnreadPreview)
            val kind = last["kind"] as String
            // Calls show their body unformatted and carry ended and room flags; other kinds leave
            // those null.
            val call = kind.startsWith("call_")
            Contact(
                id = peerId,
                name = peer.optString("name"),
                username = peer.optString("username"),
                avatar = peer.optStr("avatar"),
                initials = peer.optString("initials", "?"),
                color = peer.optString("color", "#10b981"),
                lastBody = when {
                    last["deleted"] == 1L -> "Message deleted"
                    call -> last["body"] as String?
                    else -> previewText(kind, last["body"] as String?,
                        last["file_name"] as String?)
                },
                lastAt = iso(last["at"] as Long),
                lastMine = last["sender"] == myId,
                lastKind = kind,
                lastEnded = if (call) last["ended"] == 1L else null,
                lastRoom = if (call) last["room"] as String? else null,
                unread = unread.size,
                unreadPreview = unread.takeLast(8),
                pinned = prefs[peerId]?.first ?: false,
                muted = prefs[peerId]?.second ?: false,
                saved = peerId == myId,
                online = peer.optBoolean("online"),
                lastSeen = peer.optStr("last_seen"),
                // A read message counts as delivered too.
                lastDelivered = last["delivered"] == 1L || last["read"] == 1L,
                lastRead = last["read"] == 1L,
                reaction = run {
                    val e = db.kv("rxu:$peerId")
                    // rxu:<peer> holds a JSON array; only the last entry's "e" is shown, and a
                    // missing key reads as an empty array.
                    val arr = JSONArray(e ?: "[]")
                    if (arr.length() > 0) {
                        arr.optJSONObject(arr.length() - 1)?.optString("e")
                    } else {
                        null
                    }
                },
                lastThumb = (kind == "photo" || kind == "video")
                    .takeIf { it && last["deleted"] != 1L }
                    ?.let { last["media"] as String? }
                    ?.let { File(mediaDir(ctx), it) }
                    ?.takeIf { it.exists() }?.path,
                lastSealed = last["sender"] != myId && last["fx_done"] != 1L &&
                    last["read"] != 1L && last["deleted"] != 1L && !call,
            )
        }.sortedWith(ContactRecencyComparator())
        return inbox
    }

    // Column-generic capture of a cursor row.
    internal fun Cursor.snapshot(): Map<String, Any?> = buildMap(maxOf(columnCount, 16)) {
        for (i in 0 until columnCount) {
            // Integers come back as Long, which is why callers compare flags with 1L; floats and
            // blobs are read as strings.
            val v: Any? = when (getType(i)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> getLong(i)
                else -> getString(i)
            }
            put(getColumnName(i), v)
        }
    }

    suspend fun thread(ctx: Context, peer: Long, since: Long, active: Boolean, network: Boolean = true): ThreadPage {
        if (network) try { Chat.sync(ctx) } catch (e: Exception) { Log.w("LeonE2E", "sync: $e") }
        me(ctx)
        // Marking read before querying makes the returned messages carry the updated read state.
        if (active) markRead(ctx, peer)
        val now = now()
        // put returns the previous poll time for this peer and records the new one, so tick is 0
        // on the first poll and the changed-since filter below then matches every older message,
        // up to 500.
        val tick = lastPoll.put(peer, now) ?: 0L
        val clear = cleared(ctx, peer)
        val alive = "peer = $peer AND hidden = 0 AND id > $clear"
        val msgs: List<Message>
        val latest: List<Message>
        val more: Boolean
        if (since <= 0) {
            // The newest 200 are fetched in descending order and reversed to oldest-first.
            msgs = messages(ctx, "$alive AND deleted = 0", emptyArray(), "id DESC", 200).reversed()
            // Requested 200 and got 200 → there may be more above.
            more = msgs.size == 200
            latest = emptyList()
        } else {
            // New messages and older ones changed since the previous poll,
            // with a 1.5s cushion.
            val delta = messages(ctx, "$alive AND id > ?", arrayOf(since))
            // Edits to messages at or below since are caught through changed; subtracting 1500 ms
            // from tick re-sends rows changed just before the last poll rather than risk missing
            // them.
            msgs = (messages(ctx, "$alive AND id <= ? AND changed >= ?",
                arrayOf(since, tick - 1500L), limit = 500) + delta).sortedBy { it.id }
            // The newest 60 messages, whatever `since` is.
            latest = messages(ctx, alive, emptyArray(), "id DESC", 60)
            // Delta polls never report more; older history comes from older().
            more = false
        }
        refreshPeople(ctx, listOf(peer), false, 20_000)
        val person = people(ctx)[peer]
        val muted = db(ctx).long("SELECT muted FROM chats WHERE peer = ?", peer) == 1L
        val pinned = db(ctx).query(
            "SELECT * FROM msgs WHERE $alive AND deleted = 0 AND pinned_at IS NOT NULL ORDER BY pinned_at DESC",
            emptyArray<Any>(), PinnedRefReader,
        )
        // Cursor = the newest id returned, never below `since`.
        val cursor = maxOf(since, msgs.maxOfOrNull { it.id } ?: 0L)
        val presence = person?.let {
            Presence(it.optBoolean("online"), it.optStr("last_seen"), it.optStr("bio"),
                it.optStr("username"), muted)
        }
        return ThreadPage(msgs, latest, cursor, more, pinned, presence)
    }

    // Older history for the up-scroll (cursor page).
    suspend fun older(ctx: Context, peer: Long, before: Long): ThreadPage {
        val clear = cleared(ctx, peer)
        val msgs = messages(ctx, "peer = $peer AND hidden = 0 AND id > $clear AND deleted = 0 AND id < ?",
            arrayOf(before), "id DESC", 100).reversed()
        // A full page of 100 means more history may remain; the cursor is unused here and left at
        // 0.
        return ThreadPage(msgs, emptyList(), 0, msgs.size == 100)
    }


    // ---- read state ----

    /** Mark a conversation read locally, then queue `read` receipts for the peer in chunks
     *  of 400 uids. */
    private fun markRead(ctx: Context, peer: Long) {
        // The `sender != ?` term means a chat with oneself (peer equal to me) never produces
        // receipts. Only unread, undeleted messages the peer sent are collected.
        val uids = db(ctx).query("SELECT uid FROM msgs WHERE peer = ? AND sender = ? AND sender != ? AND read = 0 AND deleted = 0",
            arrayOf(peer, peer, me(ctx))) { it.getString(0) }
        if (uids.isEmpty()) return
        db(ctx).tx { database ->
            for (uid in uids) {
                database.execSQL("UPDATE msgs SET read = 1, changed = ? WHERE peer = ? AND uid = ?", arrayOf(now(), peer, uid))
            }
        }
        // Receipts are split so no control grows unbounded. For example, 950 uids become three
        // controls of 400, 400 and 150.
        for (chunk in uids.chunked(400)) {
            queue(ctx, peer, control("read", peer).put("t", JSONArray(chunk)), push = false)
        }
        kick(ctx)
    }

    // ---- the send path ----

    /** A local id: the send time times 1000, bumped past any existing row with that id. */
    private fun allocId(db: SQLiteDatabase, now: Long): Long {
        var candidate = now * 1000
        // Ids follow send time: with now = 1700 the first try is 1,700,000, then 1,700,001 if that
        // id is taken. Later rows still get ids from their own base.
        while (db.rawQuery("SELECT 1 FROM msgs WHERE id = ?", arrayOf(candidate.toString())).use { it.moveToFirst() }) candidate++
        return candidate
    }

    /** Insert a pending row and return its id and uid (one at a time, so two sends don't take the same id). */
    @Synchronized
    internal fun newRow(
        ctx: Context, peer: Long, type: String, body: String?,
        extra: ContentValues.(ContentValues) -> Unit = {}
    ): Pair<Long, String> {
        val uid = Le2e.randomId()
        val now = now()
        val row = ContentValues().apply {
            put("id", allocId(db(ctx).writableDatabase, now)); put("uid", uid); put("peer", peer)
            put("sender", me(ctx)); put("kind", type); put("body", body)
            put("at", now); put("sent", 0); put("read", 0); put("changed", now())
            extra(this)
        }
        return db(ctx).writableDatabase.insertOrThrow("msgs", null, row) to uid
    }

    /** Payload: the uid (`id`), timestamp (`ts`), recipient (`to`), kind (`k`) and the
     *  optional body (`b`). */
    private fun basePayload(uid: String, peer: Long, type: String, body: String?): JSONObject =
        JSONObject().put("id", uid).put("ts", now()).put("to", peer).put("k", type).apply {
            if (body != null) put("b", body)
        }

    /** An optional reply reference: the original's uid and, if it occurs in the original
     *  text, a quoted fragment of it. */
    internal fun replyJson(ctx: Context, peer: Long, replyToId: Long?, quote: String?): Pair<String, String?>? {
        val original = replyToId?.let { row(ctx, it) } ?: return null
        // A reply to a message in another chat, or to a deleted one, is dropped, and the message
        // goes out as a plain send.
        if (original["peer"] != peer || original["deleted"] == 1L) return null
        // The quote survives only for a text original that contains the trimmed fragment verbatim.
        val frag = quote?.trim()?.takeIf { it.isNotEmpty() && original["kind"] == "text" &&
            (original["body"] as String?)?.contains(it) == true }
        return (original["uid"] as String) to frag
    }

    private fun sendText(ctx: Context, peer: Long, type: String, body: String?, replyToId: Long? = null,
                         quote: String? = null): Message {
        val reply = replyJson(ctx, peer, replyToId, quote)
        val (id, uid) = newRow(ctx, peer, type, body) {
            if (reply != null) { put("reply_uid", reply.first); put("reply_quote", reply.second) }
        }
        val payload = basePayload(uid, peer, type, body).apply {
            if (reply != null) put("rp", JSONObject().put("id", reply.first).apply {
                if (reply.second != null) put("q", reply.second)
            })
        }
        queue(ctx, peer, payload, uid = uid)
        kick(ctx)
        // The row was just inserted, so the lookup is expected to succeed.
        return byId(ctx, id)!!
    }

    fun send(ctx: Context, peer: Long, body: String, replyTo: Long?, quote: String?): Message {
        val text = body.trim()
        if (text.isEmpty()) throw ApiException(422, "Nothing to send.")
        // The cap applies after trimming, so leading spaces don't count toward 4000 chars.
        return sendText(ctx, peer, "text", text.take(4000), replyTo, quote)
    }

    /** A location share. `b` holds the coordinates rounded to six decimal places, and the
     *  accuracy if known, as a JSON string. */
    fun sendLocation(ctx: Context, peer: Long, lat: Double, lng: Double, accuracy: Float?, replyTo: Long?): Message =
        sendText(ctx, peer, "location", JSONObject()
            .put("lat", Math.round(lat * 1_000_000) / 1_000_000.0)
            .put("lng", Math.round(lng * 1_000_000) / 1_000_000.0)
            .apply { if (accuracy != null) put("accuracy", Math.round(accuracy)) }
            .toString(), replyTo)

    /** A contact card: either a user of the app (a snapshot of their profile) or a plain
     *  name and phone number. */
    suspend fun sendContact(ctx: Context, peer: Long, leonUserId: Long?, name: String?, phone: String?): Message {
        if (leonUserId != null) {
            refreshPeople(ctx, listOf(leonUserId), false, 60_000L)
            // A user still absent after the refresh is rejected rather than sent as an empty card.
            val p = people(ctx)[leonUserId]
                ?: throw ApiException(422, "That user is not on Leon Community.")
            return sendText(ctx, peer, "contact", JSONObject()
                .put("user_id", leonUserId).put("name", p.optString("name"))
                .put("username", p.optString("username")).put("avatar", p.opt("avatar") ?: JSONObject.NULL)
                .put("initials", p.optString("initials")).put("color", p.optString("color")).toString())
        }
        val shareName = name?.trim().orEmpty()
        val sharePhone = phone?.trim().orEmpty()
        if (shareName.isEmpty() && sharePhone.isEmpty()) throw ApiException(422, "The contact needs a name or a phone number.")
        return sendText(ctx, peer, "contact", JSONObject()
            .put("name", shareName.ifEmpty { sharePhone })
            .put("phone", if (sharePhone.isEmpty()) JSONObject.NULL else sharePhone).toString())
    }

    fun edit(ctx: Context, msgId: Long, body: String): Message {
        val msg = row(ctx, msgId) ?: throw ApiException(404, "Message not found")
        val media = msg["kind"] in listOf("photo", "video", "file", "audio")
        if (msg["sender"] != me(ctx) || msg["deleted"] == 1L ||
            (msg["kind"] != "text" && !media)) {
            throw ApiException(403, "You can't edit this message.")
        }
        // A media caption may be emptied, which stores a null body. Text must stay non-empty. Both
        // are trimmed and capped at 4000 chars.
        val newBody = body.trim().take(4000).ifEmpty { if (media) null else throw ApiException(422, "Nothing to send.") }
        db(ctx).writableDatabase.execSQL("UPDATE msgs SET body = ?, edited = 1, changed = ? WHERE id = ?",
            arrayOf(newBody, now(), msgId))
        val peer = msg["peer"] as Long
        // The control names the message by uid, not local id. `b` is JSON null when a caption is
        // removed.
        queue(ctx, peer, control("edit", peer).put("t", msg["uid"]).put("b", newBody ?: JSONObject.NULL), push = false)
        kick(ctx)
        return byId(ctx, msgId)!!
    }

    /** Delete for me (local) or for everyone (a control to the peer). */
    fun delete(ctx: Context, msgId: Long, everyone: Boolean) {
        // An unknown message id is silently ignored.
        val msg = row(ctx, msgId) ?: return
        val peer = msg["peer"] as Long
        val uid = msg["uid"] as String
        if (everyone) {
            db(ctx).tx { database ->
                database.execSQL("UPDATE msgs SET deleted = 1, body = NULL, changed = ? WHERE peer = ? AND uid = ?",
                    arrayOf(now(), peer, uid))
                database.execSQL("DELETE FROM reactions WHERE uid = ?", arrayOf(uid))
            }
            // Only the sender's own messages are retracted from the send queue.
            if (msg["sender"] == me(ctx)) retractSent(ctx, uid)
            queue(ctx, peer, control("del", peer).put("t", JSONArray().put(uid)), push = false)
        } else {
            // Hidden locally; the `hide` control goes to this user's own devices.
            db(ctx).writableDatabase.execSQL("UPDATE msgs SET hidden = 1, changed = ? WHERE id = ?", arrayOf(now(), msgId))
            // Hiding is addressed to this user's own devices; the peer never learns of it.
            queue(ctx, me(ctx), control("hide", peer).put("t", JSONArray().put(uid)), local = true, push = false)
        }
        kick(ctx)
    }

    /** Pin (or unpin) a message and send the change to the peer as a control. */
    fun pinMessage(ctx: Context, msgId: Long, pin: Boolean): Message {
        val msg = row(ctx, msgId) ?: throw ApiException(404, "Message not found")
        // Deleted messages can't be pinned or unpinned.
        if (msg["deleted"] == 1L) throw ApiException(422, "Deleted")
        db(ctx).writableDatabase.execSQL("UPDATE msgs SET pinned_at = ?, changed = ? WHERE id = ?",
            arrayOf(if (pin) now() else null, now(), msgId))
        val peer = msg["peer"] as Long
        queue(ctx, peer, control("pin", peer).put("t", msg["uid"]).put("p", pin), push = false)
        kick(ctx)
        return byId(ctx, msgId)!!
    }

    /** Toggle your reaction to a message: reacting with the same emoji again, or with a
     *  null or empty one, removes it. */
    fun react(ctx: Context, msgId: Long, emoji: String?): Message {
        val msg = row(ctx, msgId) ?: throw ApiException(404, "Message not found")
        if (msg["deleted"] == 1L) throw ApiException(422, "Deleted")
        val uid = msg["uid"] as String
        val me = me(ctx)
        val current = db(ctx).query("SELECT emoji FROM reactions WHERE uid = ? AND user = ?",
            arrayOf(uid, me)) { it.getString(0) }.firstOrNull()
        // Sending the same emoji, null or "" clears the reaction; a different emoji replaces it.
        // With current "👍", react("👍") gives null and react("❤") gives "❤".
        val next = if (emoji.isNullOrEmpty() || current == emoji) null else emoji
        db(ctx).tx { database ->
            database.execSQL("DELETE FROM reactions WHERE uid = ? AND user = ?", arrayOf(uid, me))
            if (next != null) {
                database.execSQL("INSERT INTO reactions (uid, user, emoji, at) VALUES (?, ?, ?, ?)", arrayOf(uid, me, next, now()))
            }
            database.execSQL("UPDATE msgs SET changed = ? WHERE id = ?", arrayOf(now(), msgId))
        }
        val peer = msg["peer"] as Long
        queue(ctx, peer, control("react", peer).put("t", uid).put("e", next ?: JSONObject.NULL),
            push = next != null, pushType = if (next != null) "react" else null)
        kick(ctx)
        return byId(ctx, msgId)!!
    }

    // ---- per-chat preferences ----

    private fun setPref(ctx: Context, peer: Long, fn: (ContentValues) -> Unit, payload: JSONObject) {
        // Upsert of the chats row: created when missing, then only fn's columns change.
        db(ctx).tx { PrefWriter(peer, fn)(it) }
        // Prefs sync only to this user's own devices.
        queue(ctx, me(ctx), payload, local = true, push = false)   // to this user's own devices
        kick(ctx)
    }

    fun pinChat(ctx: Context, peer: Long, pinned: Boolean) =
        setPref(ctx, peer, PinnedValues(pinned), control("pref", peer).put("pinned", pinned))

    fun muteChat(ctx: Context, peer: Long, muted: Boolean) =
        setPref(ctx, peer, MutedValues(muted), control("pref", peer).put("muted", muted))

    /** Clear a chat: everything up to the newest local message id at this moment. */
    fun clearChat(ctx: Context, peer: Long) {
        // Since ids are built from send time, clearing through the current MAX(id) hides
        // everything sent up to now. Messages that arrive later get larger ids and stay visible.
        val through = db(ctx).long("SELECT MAX(id) FROM msgs WHERE peer = ?", peer)
        setPref(ctx, peer, ClearChatValues(through), control("pref", peer).put("clear", true))
    }

    /**
     * With SupervisorJob, one failing launch does not cancel the scope or the jobs it runs after
     * that.
     */


    enum class MediaState { READY, PENDING, FAILED }

    // ---- forward -----------------------------------------------------------------------

    /** Re-send a message to up to 20 other chats. The payload carries the original
     *  sender's name (`fw`) — "Forwarded from X" credits X, not the person resending. */
    suspend fun forward(ctx: Context, messageId: Long, to: List<Long>): List<Message> {
        val src = row(ctx, messageId) ?: throw ApiException(404, "Message not found")
        val kind = src["kind"] as String
        // Deleted messages and call records have nothing to resend and are rejected before any row
        // is written.
        if (src["deleted"] == 1L || kind.startsWith("call_"))
            throw ApiException(422, "This message can't be forwarded.")
        val myId = me(ctx)
        // An existing `fwd` value is kept, so forwarding a forward still credits the first sender,
        // not the one who forwarded it.
        val fwd = (src["fwd"] as String?)
            ?: if (src["sender"] == myId) Api.myName(ctx) ?: "You"
               else people(ctx)[src["sender"] as Long]?.optString("name") ?: "Unknown"
        val out = ArrayList<Message>()
        // Duplicate targets are sent once, and any targets past the first 20 distinct ones are
        // ignored without an error.
        for (target in to.distinct().take(20)) {
            if (kind in FILE_KINDS) {
                // An album gets a group hash derived for the target chat and the current
                // minute, so photos forwarded together still bundle there.
                val srcGrp = src["grp"] as String?
                out += sendMedia(ctx, target, kind, mediaFile(ctx, src["media"] as String),
                    src["duration_ms"] as Long?,
                    (src["waveform"] as String?)?.split(',')
                        ?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList(),
                    {}, src["mime"] as String?, src["file_name"] as String?, src["body"] as String?,
                    (src["width"] as Long?)?.toInt(), (src["height"] as Long?)?.toInt(), null,
                    srcGrp?.let {
                        // The hash mixes the source group with the target chat and the current
                        // minute, so an album's photos forwarded within the same minute to the
                        // same chat share one group, while a later forward or another target gets
                        // a new one. Only the first 20 characters are kept.
                        Le2e.identityHash(Le2e.b64(it.toByteArray()),
                            Le2e.b64("$target:${now() / 60000}".toByteArray()))
                            .take(20)
                    }, fwd)
            } else {
                val (id, uid) = newRow(ctx, target, kind, src["body"] as String?) {
                    it.put("fwd", fwd)
                }
                queue(ctx, target, basePayload(uid, target, kind, src["body"] as String?)
                    .put("fw", fwd), uid)
                out += byId(ctx, id)!!
            }
        }
        // One kick after the loop sends everything queued for all targets.
        kick(ctx)
        return out
    }

    // ---- media -------------------------------------------------------------------------

    /** Store one attachment as a new message row in chat [chatId] and queue it for
     *  sending; `duration_ms`/`waveform`/`mime`/`fileName`/`caption` ride along for the
     *  kinds that use them, and [group] tags an album bundle. */
    suspend fun sendMedia(
        ctx: Context, chatId: Long, kind: String, file: File,
        durationMs: Long?, waveform: List<Int>, onProgress: (Float) -> Unit,
        mime: String?, fileName: String?, caption: String?,
        width: Int?, height: Int?,
        replyTo: Long?, group: String?, forwardedFrom: String? = null,
        onWaiting: (Boolean) -> Unit = {}
    ): Message = withContext(Dispatchers.IO) {
        deliverMedia(ctx, chatId, file, kind, mime, fileName, width, height, durationMs, waveform, caption, replyTo,
            group, forwardedFrom, onProgress, onWaiting)
    }

    fun mediaCacheFile(ctx: Context, name: String): File = File(mediaDir(ctx), name)

    fun markFxDone(ctx: Context, id: Long) {
        // This is fire-and-forget: it returns before the update is written.
        scope.launch {
            db(ctx).writableDatabase.execSQL("UPDATE msgs SET fx_done = 1 WHERE id = ?", arrayOf<Any?>(id))
        }
    }

    /** No row with a blob means a local file (ready if it is on disk); a blob marked
     *  `"failed"` is a failed transfer, any other blob is still pending. */
    fun mediaState(ctx: Context, name: String): MediaState {
        val blob = db(ctx).query("SELECT blob FROM msgs WHERE media = ? LIMIT 1",
            arrayOf<Any?>(name)) { it.getString(0) }.firstOrNull()
        return if (blob == null) {
            if (File(mediaDir(ctx), name).exists()) MediaState.READY else MediaState.FAILED
        } else if (blob.contains("\"failed\"")) MediaState.FAILED else MediaState.PENDING
    }

    /** The local file of a media message; a received one is downloaded and decrypted first. */
    suspend fun mediaFile(ctx: Context, name: String, onProgress: ((Float) -> Unit)? = null): File =
        withContext(Dispatchers.IO) {
            loadMediaFile(ctx, name) { onProgress?.invoke(it) }.also { onProgress?.invoke(1f) }
        }

    /** Fetch the 20 newest media messages in the background so they are in the cache
     *  before the user opens them. Photos, voice notes and video notes always go;
     *  anything else over 25 MB is left for a tap. */
    internal suspend fun autoDownload(ctx: Context) {
        val rows = db(ctx).query(
            "SELECT media, kind, file_size FROM msgs WHERE blob IS NOT NULL AND blob NOT LIKE '%\"failed\"%' AND deleted = 0 ORDER BY id DESC LIMIT 20",
            arrayOf<Any?>()
        ) { Triple(it.getString(0), it.getString(1), it.getLong(2)) }
        for ((media, kind, size) in rows) {
            // 25 MB here is 26,214,400 bytes. Photos, voice notes and video notes are fetched
            // whatever their size.
            if (kind !in listOf("photo", "voice", "video_note") && size > AUTO_DOWNLOAD_BYTES) continue
            try {
                mediaFile(ctx, media!!)
            } catch (e: Exception) {
                Log.w("LeonE2E", "auto-download $media: $e")
            }
        }
    }


    suspend fun searchMessages(ctx: Context, q: String, with: Long?): List<MessageHit> {
        val needle = q.trim()
        // A blank query returns nothing without touching the database.
        if (needle.isEmpty()) return emptyList()
        val me = me(ctx)
        // Backslashes are escaped first, so the escapes added for % and _ are not doubled;
        // "50%_off" becomes "%50\%\_off%" and matches literally.
        val pattern = "%" + needle.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        val rows = db(ctx).query(
            "SELECT m.*, COALESCE(c.cleared, 0) AS cl FROM msgs m " +
                "LEFT JOIN chats c ON c.peer = m.peer " +
                "WHERE m.hidden = 0 AND m.deleted = 0 AND m.id > COALESCE(c.cleared, 0)" +
                (if (with != null) " AND m.peer = $with" else "") +
                " AND ((m.kind = 'text' AND m.body LIKE ? ESCAPE '\\')" +
                " OR (m.kind IN ('photo','video','file','audio')" +
                " AND (m.body LIKE ? ESCAPE '\\' OR m.file_name LIKE ? ESCAPE '\\')))" +
                " ORDER BY m.id DESC LIMIT 100",
            arrayOf(pattern, pattern, pattern),
        ) { c ->
            (0 until c.columnCount).associate { i ->
                c.getColumnName(i) to when (c.getType(i)) {
                    // Values keep their SQLite storage class, so integer columns arrive as Long
                    // and the casts below hold.
                    Cursor.FIELD_TYPE_NULL -> null
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                    Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                    else -> c.getString(i)
                }
            }
        }
        // Profiles of the hit peers may be up to five minutes old.
        refreshPeople(ctx, rows.map { it["peer"] as Long }.toSet(), false, 300_000)
        val peers = people(ctx)
        return rows.map { m ->
            val peer = m["peer"] as Long
            val p = peers[peer]
            MessageHit(
                m["id"] as Long,
                peer,
                if (peer == me) "Saved Messages" else p?.optString("name") ?: "",
                p?.optStr("avatar"),
                p?.optString("initials", "?") ?: "?",
                p?.optString("color", "#10b981") ?: "#10b981",
                m["sender"] == me,
                if (m["kind"] == "text") m["body"] as String? ?: "" else
                    previewText(m["kind"] as String, m["body"] as String?, m["file_name"] as String?),
                iso(m["at"] as Long),
            )
        }
    }

    suspend fun peer(ctx: Context, userId: Long, active: Boolean): Presence {
        refreshPeople(ctx, listOf(userId), active, 0)
        val p = people(ctx)[userId] ?: throw ApiException(404, "Not found")
        val muted = db(ctx).long("SELECT muted FROM chats WHERE peer = ?", userId) == 1L
        return Presence(
            p.optBoolean("online"),
            p.optStr("last_seen"),
            p.optStr("bio"),
            p.optStr("username"),
            muted,
        )
    }

    fun sharedMessages(ctx: Context, peer: Long, type: String): List<Message> {
        // Messages at or below the cleared id stay hidden after the chat is cleared.
        val floor = cleared(ctx, peer)
        // Any other type gives an empty list.
        val where = "peer = $peer AND hidden = 0 AND deleted = 0 AND id > $floor AND " + when (type) {
            "gifs" -> "(mime = 'image/gif' OR file_name LIKE '%.gif')"
            "media" -> "kind IN ('photo','video')"
            "voice" -> "kind IN ('voice','video_note')"
            "music" -> "kind = 'audio'"
            "files" -> "kind = 'file'"
            else -> return emptyList()
        }
        return messages(ctx, where, arrayOf(), "id DESC", 300)
    }

    fun sharedLinks(ctx: Context, peer: Long): List<SharedLink> {
        val me = me(ctx)
        val floor = cleared(ctx, peer)
        // Links end at whitespace, angle brackets or quotes; SharedLinkMatch trims the trailing
        // punctuation the match takes in.
        val links = Regex("\\b(?:https?://|www\\.)[^\\s<>\"']+", RegexOption.IGNORE_CASE)
        return db(ctx).query(
            "SELECT id, body, sender, at FROM msgs WHERE peer = ? AND hidden = 0 AND deleted = 0" +
                " AND id > ? AND kind = 'text'" +
                " AND (body LIKE '%http://%' OR body LIKE '%https://%' OR body LIKE '%www.%')" +
                " ORDER BY id DESC LIMIT 300",
            arrayOf(peer, floor),
            SharedLinkRows(links, me),
        ).flatten()
    }

    // ── Link previews ──
    // The client fetches the page itself; only a sanitized card is stored here.

    // The image goes into the plain preview cache, named by a hash.
    internal fun storePreview(ctx: Context, database: SQLiteDatabase, lp: JSONObject) {
        // The URL is cut to 2000 characters before the check, and the prefix admits both http and
        // https.
        val url = lp.optString("url").take(2000)
        if (!url.startsWith("http")) return
        val o = JSONObject().put("url", url)
        listOf("site" to 200, "title" to 200, "desc" to 500).forEach { (k, n) ->
            lp.optStr(k)?.let { o.put(k, it.take(n)) }
        }
        lp.optStr("img")?.let { try {
            val bytes = Le2e.unb64(it)
            // An image over 200,000 bytes is dropped and the card is stored without it.
            if (bytes.size <= 200_000) {
                // A fixed-length hash of URL and image names the cache file.
                val key = Le2e.identityHash(
                    Le2e.b64(url.toByteArray()),
                    Le2e.b64(bytes),
                ).take(40)
                File(previewDir(ctx), key).writeBytes(bytes)
                o.put("img", key)
            }
        } catch (_: Exception) {} }
        // Storing the same URL again replaces the earlier card.
        database.insertWithOnConflict("previews", null, ContentValues().apply {
            put("url", url); put("json", o.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun linkPreviewStored(ctx: Context, url: String): JSONObject? =
        db(ctx).query("SELECT json FROM previews WHERE url = ?", arrayOf(url)) { JSONObject(it.getString(0)) }
            .firstOrNull()

    fun linkPreview(ctx: Context, url: String): LinkPreview? {
        val o = linkPreviewStored(ctx, url) ?: run {
            // Only pages whose URL the user has sent are fetched.
            val bare = url.removePrefix("https://").removePrefix("http://")
            if (db(ctx).long(
                    "SELECT COUNT(*) FROM msgs WHERE sender = ? AND kind = 'text' AND instr(body, ?) > 0",
                    me(ctx), bare,
                ) == 0L
            ) return null
            Previews.fetch(url)?.let { fetched -> db(ctx).tx { storePreview(ctx, it, fetched) } }
            // Reading back returns the stored, trimmed card rather than the raw fetch; a failed
            // fetch stores nothing and yields null.
            linkPreviewStored(ctx, url) ?: return null
        }
        return LinkPreview(
            o.optString("url", url),
            o.optStr("site"),
            o.optStr("title"),
            o.optStr("desc"),
            o.optStr("img"),
        )
    }

    /**
     * The name check keeps the key from naming any path outside the preview directory.
     */
    fun linkPreviewImage(ctx: Context, key: String): ByteArray? = if (key.matches(Regex("^[0-9a-f]{40}$")))
        File(previewDir(ctx), key).takeIf(File::exists)?.readBytes() else null

    fun sendHistoryInBackground(ctx: Context, device: Long) {
        // The application context keeps the coroutine from holding an Activity.
        val app = ctx.applicationContext
        // Under the SupervisorJob a failed send does not cancel other launches in this scope.
        scope.launch { com.example.leoncommunity.e2e.sendHistoryInBackground(app, device) }
    }

    suspend fun sendHistory(ctx: Context, device: Long): Int = withContext(Dispatchers.IO) {
        E2e.sendHistory(ctx, device)
    }

    // SHA-256 of a file, cached per path as long as its length stays the same.
    private fun fileSha(f: File): String =
        synchronized(fileShaCache) { fileShaCache[f.path]?.takeIf { it.first == f.length() }?.second }
            ?: run {
                val md = MessageDigest.getInstance("SHA-256")
                FileInputStream(f).use { stream ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = stream.read(buf)
                        if (n < 0) break
                        md.update(buf, 0, n)
                    }
                }
                // Two lowercase hex digits per byte, so the digest is 64 characters.
                md.digest().joinToString("") { "%02x".format(it) }.also { sha ->
                    synchronized(fileShaCache) { fileShaCache[f.path] = f.length() to sha }
                }
            }

    private fun sigData(ctx: Context, r: Map<String, Any?>, signer: Long, ts: Long): ByteArray? {
        val digest = (r["media"] as String?)?.let { name ->
            val file = File(mediaDir(ctx), name)
            // A missing media file or a row that still has a blob gives no signature data at all,
            // since the return leaves sigData.
            if (!file.isFile || r["blob"] != null) return null
            fileSha(file)
        } ?: ""
        // Fields are joined by newlines in a fixed order behind a version tag, and a null body
        // becomes an empty line; changing the order or the tag changes every signed payload.
        return "LE2E-MSGSIG-1\n${r["uid"]}\n${r["sender"]}\n${r["kind"]}\n${r["body"] ?: ""}\n$digest\n$signer\n$ts"
            .toByteArray()
    }

    fun canSign(ctx: Context): Boolean = E2e.canSign(ctx)


    /** Your sent messages as (uid → kind), read from the "sent" records in kv;
     *  "message" when the kind isn't known locally. */
    fun sentKinds(ctx: Context): Map<String, String> {
        val out = HashMap<String, String>()
        for ((k, v) in db(ctx).query("SELECT k, v FROM kv WHERE k LIKE 'sent:%'", arrayOf()) { it.getString(0) to it.getString(1) }) {
            // The uid is the text after the last colon; e.g. "sent:abc" gives "abc".
            val uid = k!!.substringAfterLast(':')
            val kind = db(ctx).query("SELECT kind FROM msgs WHERE uid = ?", arrayOf<Any?>(uid)) { it.getString(0) }.firstOrNull() ?: "message"
            // A record with unparsable JSON or no "b" array is skipped; each id in "b" maps to
            // that uid's kind.
            val ids = runCatching { JSONObject(v).optJSONArray("b") }.getOrNull() ?: continue
            for (i in 0 until ids.length()) out[ids.getString(i)] = kind
        }
        return out
    }

    /** The cached set of message ids that have at least one signature, tagged
     *  with the [sigVersion] it was built at. */

    /** Bumped whenever a signature is stored; invalidates [signedIds]. */

    /** Whether this message carries any signature from any party. Cheap: no
     *  verification here — [signatures] verifies on inspection. */
    fun hasSignatures(ctx: Context, msgId: Long): Boolean {
        // Read before the cache check so a composable calling this recomposes when a signature is
        // stored.
        val version = sigVersion.intValue  // read for Compose invalidation
        // A stale or missing cache reloads the ids of every signed message in one query, not just
        // [msgId].
        val cache = signedIds?.takeIf { it.first == version } ?: run {
            val ids = db(ctx).query(
                "SELECT DISTINCT m.id FROM msgs m JOIN sigs s ON s.uid = m.uid", arrayOf(),
            ) { it.getLong(0) }.toSet()
            val c = version to ids
            signedIds = c
            c
        }
        return msgId in cache.second
    }

    /** Sign a message with your account key, store the signature and send it
     *  to the message's peer. Only the primary phone holds the signing key.
     *  Returns an error message, or null on success. */
    fun sign(ctx: Context, msgId: Long): String? {
        val row = row(ctx, msgId) ?: return "Message not found"
        if (row["deleted"] == 1L) return "It was deleted"
        val me = me(ctx)
        val ts = now()
        val data = sigData(ctx, row, me, ts)
            ?: return "Download the file first — the signature covers its contents."
        val s = E2e.signAsAccount(ctx, data)
            ?: return "Only your primary phone holds your signing key."
        val uid = row["uid"] as String
        val peer = row["peer"] as Long
        db(ctx).writableDatabase.insertWithOnConflict("sigs", null, ContentValues().apply {
            put("uid", uid); put("user", me); put("ts", ts); put("sig", s)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        queue(ctx, peer, control("sig", peer).put("t", uid).put("s", s).put("st", ts), null, false, false)
        kick(ctx)
        // Bumped after the row is stored so the next [hasSignatures] call rebuilds its cache.
        sigVersion.intValue += 1
        return null
    }

    /** A signature on a message, with its status: "ok", "bad", "file" (the
     *  signed data isn't available here) or "nokey" (no account key known for
     *  the signer). */
    class Sig(val user: Long, val name: String, val ts: Long, val status: String, val key: String?)

    fun signatures(ctx: Context, msgId: Long): List<Sig> {
        val row = row(ctx, msgId) ?: return emptyList()
        val rows = db(ctx).query("SELECT user, ts, sig FROM sigs WHERE uid = ? ORDER BY ts",
            arrayOf<Any?>(row["uid"] as String)) { Triple(it.getLong(0), it.getLong(1), it.getString(2)) }
        /**
         * A deleted message shows no signatures even if rows remain in sigs.
         */
        if (rows.isEmpty() || row["deleted"] == 1L) return emptyList()
        val me = me(ctx)
        return rows.map { (user, ts, sig) ->
            val key = E2e.accountPub(ctx, user)
            val data = sigData(ctx, row, user, ts)
            // A missing key wins over missing data, so a signer without a known key reads "nokey"
            // even if the file is absent.
            val status = when {
                key == null -> "nokey"
                data == null -> "file"  // the signed data isn't available here
                Le2e.verifyMessage(key, data, sig!!) -> "ok"
                else -> "bad"
            }
            Sig(user, if (user == me) "You" else nameOf(ctx, user), ts, status, key)
        }
    }

    /** Bumped whenever reactions change, to refresh the UI. */

    /** Remember a reaction on one of MY messages with [peer] as unseen
     *  (a null [emoji] removes it); keeps the latest 50. No-op for anyone
     *  else's messages. */
    private fun noteReaction(db: SQLiteDatabase, peer: Long, msgUid: String, emoji: String?, me: Long) {
        // Only a non-deleted message in this chat whose sender is [me] counts.
        val mine = db.rawQuery("SELECT sender FROM msgs WHERE uid = ? AND peer = ? AND deleted = 0",
            arrayOf(msgUid, peer.toString())).use { it.moveToFirst() && it.getLong(0) == me }
        if (!mine) return
        val key = "rxu:$peer"
        val arr = db.rawQuery("SELECT v FROM kv WHERE k = ?", arrayOf(key)).use {
            if (it.moveToFirst()) org.json.JSONArray(it.getString(0)) else org.json.JSONArray() }
        val next = org.json.JSONArray()
        for (i in 0 until arr.length())
            // Drops any earlier entry for the same message, so each message keeps at most one
            // entry.
            arr.optJSONObject(i)?.takeIf { it.optString("t") != msgUid }?.let { next.put(it) }
        // The new entry goes at the end, so the list runs oldest to newest.
        if (emoji != null) next.put(JSONObject().put("t", msgUid).put("e", emoji).put("at", now()))
        // Trims from the front; e.g. 51 entries drop the oldest one.
        while (next.length() > 50) next.remove(0)
        db.insertWithOnConflict("kv", null, ContentValues().apply {
            put("k", key); put("v", next.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
        reactionsVersion.intValue += 1
    }

    /** An unseen reaction on one of MY messages with [peer], with the reacted
     *  message's id. */
    class UnseenReaction(val msgId: Long, val emoji: String)

    fun unseenReactions(ctx: Context, peer: Long): List<UnseenReaction> {
        val arr = org.json.JSONArray(db(ctx).kv("rxu:$peer") ?: "[]")
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries whose message is gone or deleted are skipped here but stay stored.
            val msgId = db(ctx).query("SELECT id FROM msgs WHERE uid = ? AND peer = ? AND deleted = 0",
                arrayOf<Any?>(o.optString("t"), peer)) { it.getLong(0) }.firstOrNull() ?: return@mapNotNull null
            UnseenReaction(msgId, o.optString("e"))
        }
    }

    /** Acknowledge the reaction on one message (others stay pending). */
    fun markReactionSeen(ctx: Context, peer: Long, msgId: Long) {
        // An unknown [msgId] changes nothing and does not bump [reactionsVersion].
        val uid = db(ctx).query("SELECT uid FROM msgs WHERE id = ?", arrayOf(msgId)) { it.getString(0) }.firstOrNull()
            ?: return
        val key = "rxu:$peer"
        val arr = org.json.JSONArray(db(ctx).kv(key) ?: "[]")
        val next = org.json.JSONArray()
        for (i in 0 until arr.length())
            arr.optJSONObject(i)?.takeIf { it.optString("t") != uid }?.let { next.put(it) }
        // Null is passed instead of an empty array when nothing remains.
        db(ctx).putKv(key, if (next.length() == 0) null else next.toString())
        reactionsVersion.intValue += 1
    }

    /** A call was placed from this device: record an own call row with the
     *  room code and tell the peer. */
    fun callPlaced(ctx: Context, peer: Long, code: String, video: Boolean) {
        val kind = if (video) "call_video" else "call_voice"
        val uid = newRow(ctx, peer, kind, null) { it.put("room", code) }.second
        queue(ctx, peer, basePayload(uid, peer, kind, null).put("room", code), uid, pushType = "call")
        kick(ctx)
    }

    /** A call in room [code] ended: stamp its call rows and send a "callend"
     *  control to every peer that still had an open call row there. */
    fun callEnded(ctx: Context, code: String, reason: String? = null, durSec: Long = 0) {
        // Collected before endCallRows runs, because that sets ended = 1 and these rows would then
        // no longer match.
        val peers = db(ctx).query("SELECT DISTINCT peer FROM msgs WHERE room = ? AND kind LIKE 'call_%' AND ended = 0",
            arrayOf<Any?>(code)) { it.getLong(0) }
        endCallRows(db(ctx).writableDatabase, code, null, reason, durSec, now())
        for (peer in peers) {
            val payload = control("callend", peer).put("room", code)
            // "r" and "d" are sent only with a reason; without one the peer gets just the room.
            if (reason != null) payload.put("r", reason).put("d", durSec)
            queue(ctx, peer, payload, null, false, false)
        }
        kick(ctx)
    }

    /** Outcomes a call row may record. */

    /** Mark the room's open call rows (or, if none is open, the latest one)
     *  as ended. The outcome body "reason|seconds" replaces the stored one only
     *  when it ranks higher (see [callRank]). */
    private fun endCallRows(database: SQLiteDatabase, room: String, peer: Long?, reason: String?, durSec: Long, t: Long) {
        // Only a known outcome becomes a body, with the seconds clamped to 0..86400; e.g. "ok"
        // with 90000 gives "ok|86400". Any other reason gives null, which ranks 0 and so never
        // replaces a stored outcome.
        val body = reason?.takeIf { it in CALL_REASONS }?.let { it + "|" + durSec.coerceIn(0L, 86400L) }
        val rows = database.rawQuery("SELECT id, body, ended FROM msgs WHERE " +
            "room = ? AND kind LIKE 'call_%'" + (if (peer != null) " AND peer = $peer" else "") +
            " ORDER BY id DESC", arrayOf(room)).use { c ->
            buildList {
                while (c.moveToNext())
                    add(Triple(c.getLong(0), if (c.isNull(1)) null else c.getString(1), c.getInt(2) == 1))
            }
        }
        val open = rows.filter { !it.third }
        // With no open row, only the newest row (highest id) is stamped again, so a late or
        // repeated end still updates one row.
        for ((id, old) in (if (open.isEmpty()) rows.take(1) else open).map { it.first to it.second }) {
            database.execSQL("UPDATE msgs SET ended = 1, body = ?, changed = ? WHERE id = ?",
                arrayOf<Any?>(if (callRank(body) > callRank(old)) body else old, t, id))
        }
    }

    /** Strength of a call outcome: ok > decline > fail/noanswer > cancel > none. */
    private fun callRank(o: String?): Int = when (o?.substringBefore('|')) {
        "cancel" -> 1
        "ok" -> 4
        "fail", "noanswer" -> 2
        "decline" -> 3
        else -> 0
    }

}
