package com.example.leoncommunity.e2e

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.leoncommunity.data.Api
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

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

    /** Αδειάζει τα εισερχόμενα E2E και μετά τρέχει το afterDrain στο παρασκήνιο. */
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
        // (afterDrain), έξω από το syncLock.
        scope.launch { afterDrain(ctx, receipts) }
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
        scope.launch { sync(ctx, true) }
        scope.launch { flushOutbox(ctx) }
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
                val nb = p.optStr("b")?.take(8000)
                // Only the original sender's rows that are not deleted can be edited. The body is
                // capped at 8000 characters.
                db.execSQL(
                    "UPDATE msgs SET body = ?, edited = 1, changed = ? " +
                    "WHERE uid = ? AND peer = ? AND sender = ? AND deleted = 0",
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
    private val resendProgress: SnapshotStateMap<Long, Float> = mutableStateMapOf()
    private val resendWaiting: SnapshotStateMap<Long, Boolean> = mutableStateMapOf()
    private val mainHandler = Handler(Looper.getMainLooper())
    internal val uploading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val sigVersion: MutableIntState = mutableIntStateOf(0)
    private val fileShaCache = HashMap<String, Pair<Long, String>>()
    private val reactionsVersion: MutableIntState = mutableIntStateOf(0)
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

}
