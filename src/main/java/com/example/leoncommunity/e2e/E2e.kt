package com.example.leoncommunity.e2e

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.ApiException
import com.example.leoncommunity.data.ProgressBody
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * End-to-end encryption: device setup and prekey maintenance, account-key pinning and safety
 * codes, device approval, fan-out send, the inbox drain and blob transfer.
 */
object E2e {
    // ---- db + identity --------------------------------------------------
    internal fun db(ctx: Context) = LocalDb.get(ctx)
    fun myUser(ctx: Context): Long = Api.myId(ctx)
    fun deviceId(ctx: Context): Long = db(ctx).kv("device_id")?.toLongOrNull() ?: 0

    fun isPrimary(ctx: Context): Boolean = db(ctx).kv("ak") != null

    private var cache: Pair<JSONObject, String>? = null
    @Volatile private var sealedChecked = false

    private fun device(ctx: Context): JSONObject {
        // A cache hit skips the seal-at-rest check, which runs on the first load only.
        cache?.let { return it.first }
        sealAtRest(ctx)
        val blob = db(ctx).kv("device") ?: error("no encryption device yet")
        val json = JSONObject(Vault.open(blob))
        cache = json to Vault.open(db(ctx).kv("device_token")!!)
        return json
    }

    /** Seals stored sessions and one-time keys once, then records that in kv. */
    private fun sealAtRest(ctx: Context) {
        if (sealedChecked) return
        // The flag is set before the work so later calls return at once. The catch below clears it
        // for a retry.
        sealedChecked = true
        val db = db(ctx)
        if (db.kv("sealed_at_rest") == "1") return
        try {
            // Both tables are rewritten in one transaction. The kv flag is written only after it
            // commits, so a failure leaves it unset.
            db.tx {
                rewriteTagged("sessions", "recs")
                rewriteTagged("otk", "priv")
            }
            db.putKv("sealed_at_rest", "1")
            android.util.Log.i("LeonE2E", "sessions + one-time keys sealed at rest")
        } catch (e: Exception) {
            // Allow another attempt on the next call.
            android.util.Log.w("LeonE2E", "seal at rest: $e")
            sealedChecked = false
        }
    }
    private fun token(ctx: Context): String { device(ctx); return cache!!.second }
    private fun saveDevice(ctx: Context, dev: JSONObject) {
        db(ctx).putKv("device", Vault.seal(dev.toString()))
        // When nothing is cached yet, it stays empty and the next device() call reloads from kv.
        cache = cache?.let { dev to it.second }
    }

    private fun accountKey(ctx: Context): JSONObject? =
        db(ctx).kv("ak")?.let { JSONObject(Vault.open(it)) }

    /** True when this device holds the account key. */
    fun canSign(ctx: Context): Boolean = db(ctx).kv("ak") != null

    fun signAsAccount(ctx: Context, data: ByteArray): String? =
        accountKey(ctx)?.let { Le2e.signMessage(it, data) }

    /**
     * For ourselves the own account key if present, otherwise the pinned key; null when
     * none is known.
     */
    fun accountPub(ctx: Context, user: Long): String? {
        // For ourselves, this falls back to our pin when no account key or an empty pub is stored.
        if (user == myUser(ctx)) accountKey(ctx)?.optString("pub")?.takeIf { it.isNotEmpty() }?.let { return it }
        return db(ctx).kv("pin:$user")?.takeIf { it.isNotEmpty() }
    }

    /** Wipes the local database and the vault key. */
    fun forget(ctx: Context) {
        cache = null
        LocalDb.wipe(ctx)
        Vault.destroy()
    }

    private fun dropIdentity(ctx: Context) {
        // The cache is cleared first so no later call returns the dropped device.
        cache = null
        // The session token is sealed under the same vault key: read it before the key goes.
        val session = Api.token(ctx)
        db(ctx).tx {
            // pin:* entries and devs:* caches survive this.
            writableDatabase.delete("kv", "k = 'ak' or k like 'akchanged:%'", null)
            writableDatabase.delete("otk", null, null)
            writableDatabase.delete("sessions", null, null)
            putKv("device", null)
            putKv("device_token", null)
            putKv("device_id", null)
            putKv("approved", null)
            Vault.destroy()
        }
        session?.let { Api.sealToken(ctx, it) }
    }

    // ---- http -----------------------------------------------------------
    private val base get() = Api.BASE + "/e2e"
    private fun req(ctx: Context, path: String, withDevice: Boolean = true): Request.Builder {
        val b = Request.Builder().url(base + path).header("Authorization", "Bearer ${Api.token(ctx)}")
        // Calls made before a device exists pass withDevice = false, because token() fails when no
        // device is stored.
        if (withDevice) b.header("X-E2E-Device", token(ctx))
        return b
    }
    internal fun get(ctx: Context, path: String, withDevice: Boolean = true) =
        Api.exec(req(ctx, path, withDevice).get().build())
    internal fun post(ctx: Context, path: String, body: JSONObject, withDevice: Boolean = true) =
        Api.exec(req(ctx, path, withDevice).post(body.toString().toRequestBody(Api.JSON)).build())
    private fun delete(ctx: Context, path: String) =
        Api.exec(req(ctx, path).delete().build())

    // ---- device lifecycle ------------------------------------------------
    enum class Status { READY, PENDING, NEEDS_SETUP }

    /** True once this device exists locally and has been approved. */
    fun readyLocally(ctx: Context) = db(ctx).kv("device") != null && db(ctx).kv("approved") == "1"

    fun status(ctx: Context): Status {
        if (db(ctx).kv("device") == null) return Status.NEEDS_SETUP
        return try {
            val r = get(ctx, "/state")
            // The server reports another device for this token: start over.
            if (r.optLong("me") != deviceId(ctx)) { dropIdentity(ctx); Status.NEEDS_SETUP }
            else if (r.optBoolean("approved")) { db(ctx).putKv("approved", "1"); unlinked.value = false; Status.READY }
            else Status.PENDING
        } catch (e: ApiException) {
            // A rejected token means the stored identity is gone; set up again.
            if (e.code == 401) { dropIdentity(ctx); Status.NEEDS_SETUP }
            else if (db(ctx).kv("approved") == "1") Status.READY else Status.PENDING
        } catch (e: IOException) {
            // Offline: trust an earlier approval.
            if (db(ctx).kv("approved") == "1") Status.READY else throw e
        }
    }

    // True after the server rejected this device's token while draining; cleared once status
    // reports READY.
    val unlinked = kotlinx.coroutines.flow.MutableStateFlow(false)

    /** Whether the server has an account key for this account. */
    fun accountHasKey(ctx: Context): Boolean =
        !get(ctx, "/state", withDevice = false).isNull("ak")

    /** Serialises all work on the ratchet state. */
    val lock = Mutex()

    /**
     * Holding the ratchet lock keeps sends and drains from seeing a half-written identity.
     */
    suspend fun setup(ctx: Context, primary: Boolean, reset: Boolean = false) = lock.withLock {
        val me = myUser(ctx)
        require(me > 0) { "profile not loaded" }
        val deviceJson = Le2e.newDevice()
        val otk = Le2e.newOneTimeKeys(deviceJson, 40)
        val pub = Le2e.publicDevice(deviceJson)
        val body = JSONObject()
            .put("name", "Android · ${Build.MODEL.take(60)}")
            .put("platform", "android")
            .put("iks", pub.getString("iks")).put("ikd", pub.getString("ikd")).put("idsig", pub.getString("idsig"))
            .put("spk", pub.getJSONObject("spk")).put("pq", pub.getJSONObject("pq"))
            .put("opk", otk.getJSONObject("public").getJSONArray("opk"))
            .put("pqk", otk.getJSONObject("public").getJSONArray("pq"))
        var accountKey: JSONObject? = null
        if (primary) {
            accountKey = Le2e.newAccountKey()
            body.put("ak", accountKey.getString("pub"))
                .put("cert", Le2e.certifyDevice(accountKey, me, pub.getString("iks"), pub.getString("ikd")))
                .put("reset", reset)
        }
        val r = post(ctx, "/devices", body, withDevice = false)
        // This runs only after the server accepted the registration, so a failed post leaves the
        // old identity in place. The new values below are sealed after Vault.destroy has run.
        dropIdentity(ctx)
        if (reset) {
            // A reset replaces the account key; forget all pinned keys.
            db(ctx).writableDatabase.delete("kv", "k like 'pin:%'", null)
        }
        db(ctx).putKv("user", me.toString())
        db(ctx).putKv("device", Vault.seal(deviceJson.toString()))
        db(ctx).putKv("device_token", Vault.seal(r.getString("token")))
        db(ctx).putKv("device_id", r.getJSONObject("device").getLong("id").toString())
        if (accountKey != null) {
            db(ctx).putKv("ak", Vault.seal(accountKey.toString()))
            // A primary device is approved at once; a secondary waits for status() to report
            // approval.
            db(ctx).putKv("approved", "1")
        }
        // A secondary device pins an empty string for itself. accountPub, safetyCode and
        // ensureSessions treat an empty pin as unknown.
        db(ctx).putKv("pin:$me", accountKey?.getString("pub") ?: "")
        storeOtk(db(ctx).writableDatabase, otk)
        Unit
    }

    private fun storeOtk(db: SQLiteDatabase, otk: JSONObject) {
        for ((kind, arr) in listOf("opk" to otk.getJSONArray("opk"), "pq" to otk.getJSONArray("pq"))) {
            for (i in 0 until arr.length()) {
                val k = arr.getJSONObject(i)
                val cv = ContentValues()
                cv.put("kind", kind)
                cv.put("id", k.getInt("id"))
                cv.put("priv", Vault.sealTagged(k.getString("priv")))
                db.insertWithOnConflict("otk", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    /** Top up one-time keys and rotate the signed prekey weekly. */
    suspend fun maintain(ctx: Context) = lock.withLock {
        val keys = get(ctx, "/keys").getJSONObject("keys")
        val dev = device(ctx)
        val out = JSONObject()
        // optInt gives 0 for an absent count, which forces a top-up. When either kind falls below
        // 15, 40 of each are generated.
        if (minOf(keys.optInt("opk"), keys.optInt("pq")) < 15) {
            val otk = Le2e.newOneTimeKeys(dev, 40)
            storeOtk(db(ctx).writableDatabase, otk)
            out.put("opk", otk.getJSONObject("public").getJSONArray("opk"))
             .put("pqk", otk.getJSONObject("public").getJSONArray("pq"))
        }
        val spkAt = db(ctx).kv("spk_at")?.toLongOrNull() ?: 0L
        if (System.currentTimeMillis() - spkAt > 7L * 24 * 3600 * 1000) {
            // With spk_at unset (0), the existing signed prekey is uploaded without rotating. 7
            // days is 604,800,000 ms.
            if (spkAt > 0) Le2e.rotateSignedPrekey(dev)
            out.put("spk", Le2e.publicDevice(dev).getJSONObject("spk"))
            db(ctx).putKv("spk_at", System.currentTimeMillis().toString())
        }
        // The device is saved whether or not anything was generated, after both steps that take
        // dev.
        saveDevice(ctx, dev)
        if (out.length() > 0) post(ctx, "/keys", out)
    }

    // ---- peers, sessions and the safety-code TOFU ------------------------
    class PeerDevices(val ak: String?, val devices: List<JSONObject>, val akChanged: Boolean)

    private fun peerDevices(ctx: Context, user: Long, fresh: Boolean = false): PeerDevices {
        val key = "devs:$user"
        val cached = db(ctx).kv(key)?.let { JSONObject(it) }
        /**
         * The cache lasts 300,000 ms (5 minutes) unless fresh is set. "at" is added to the server
         * reply before it is stored.
         */
        val r = if (!fresh && cached != null && System.currentTimeMillis() - cached.optLong("at") < 300_000) cached
        else get(ctx, "/users/$user/devices").put("at", System.currentTimeMillis()).also { db(ctx).putKv(key, it.toString()) }
        val serverAk = if (r.isNull("ak")) null else r.getString("ak")
        val pinned = db(ctx).kv("pin:$user")
        var changed = false
        /**
         * The first key seen is pinned without a flag, and so is a key replacing an empty pin.
         * Only a change from a non-empty pin sets akchanged and deletes that user's sessions. A
         * null server key leaves the pin untouched.
         */
        if (serverAk != null && pinned != serverAk) {
            changed = pinned != null && pinned.isNotEmpty()
            db(ctx).putKv("pin:$user", serverAk)
            if (changed) {
                db(ctx).putKv("akchanged:$user", "1")
                db(ctx).writableDatabase.delete("sessions", "user=?", arrayOf(user.toString()))
            }
        }
        val arr = r.optJSONArray("devices") ?: JSONArray()
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }
            // Only other devices whose certificate verifies against the account key.
            .filter { it.getLong("id") != deviceId(ctx) && serverAk != null && Le2e.verifyDeviceCert(serverAk, user, it) }
        return PeerDevices(serverAk, list, changed)
    }

    /** The code both people compare, or null while either account key is unknown. */
    fun safetyCode(ctx: Context, peer: Long): String? {
        val me = myUser(ctx)
        val myAk = db(ctx).kv("pin:$me")?.takeIf { it.isNotEmpty() } ?: return null
        val peerAk = db(ctx).kv("pin:$peer")?.takeIf { it.isNotEmpty() } ?: return null
        return Le2e.safetyCode(me, myAk, peer, peerAk)
    }

    fun codeChanged(ctx: Context, peer: Long) = db(ctx).kv("akchanged:$peer") == "1"
    fun ackCodeChanged(ctx: Context, peer: Long) { db(ctx).putKv("akchanged:$peer", null) }

    // ---- send -----------------------------------------------------------
    class Target(val user: Long, val device: Long)

    internal fun sessions(ctx: Context, device: Long): JSONArray =
        db(ctx).query(
            "SELECT recs FROM sessions WHERE device=?", arrayOf(device),
        ) { c -> Vault.openTagged(c.getString(0)).let(::JSONArray) }.firstOrNull() ?: JSONArray()

    internal fun saveSessions(db: SQLiteDatabase, device: Long, user: Long, recs: JSONArray) {
        val cv = ContentValues()
        cv.put("device", device)
        cv.put("user", user)
        cv.put("recs", Vault.sealTagged(recs.toString()))
        db.insertWithOnConflict("sessions", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    internal fun targets(ctx: Context, to: Long, ownOnly: Boolean = false, fresh: Boolean = false): List<Target> {
        val me = myUser(ctx)
        val users = if (ownOnly || to == me) listOf(me) else listOf(to, me)
        return users.flatMap { u -> peerDevices(ctx, u, fresh).devices.map { Target(u, it.getLong("id")) } }
    }

    /**
     * Starts new sessions with every target that cannot send yet, one bundle request per user.
     * The new session goes first and up to two older ones are kept behind it.
     */
    private fun ensureSessions(ctx: Context, targets: List<Target>) {
        val dev = device(ctx)
        // Only the first session record decides whether a target can send. Users without a
        // non-empty pin are skipped, so their targets stay without a session.
        for ((u, ts) in targets.filter { !Le2e.canSend(sessions(ctx, it.device).optJSONObject(0)) }.groupBy { it.user }) {
            val pin = db(ctx).kv("pin:$u")?.takeIf { it.isNotEmpty() } ?: continue
            val r = post(ctx, "/users/$u/bundles", JSONObject().put("devices", JSONArray(ts.map { it.device })))
            val arr = r.getJSONArray("devices")
            for (i in 0 until arr.length()) {
                val bundle = arr.getJSONObject(i)
                val devId = bundle.getLong("id")
                val pre = Le2e.initiate(dev, bundle, pin, u)
                val next = JSONArray().put(pre)
                val current = sessions(ctx, devId)
                // At most three records are kept: the new one plus the two newest existing ones.
                for (j in 0 until minOf(2, current.length())) next.put(current.get(j))
                saveSessions(db(ctx).writableDatabase, devId, u, next)
            }
        }
    }

    /** Asks the server to withdraw the given sent batches and blobs. */
    fun retract(ctx: Context, batches: List<String>, blobs: List<String>) {
        if (batches.isEmpty() && blobs.isEmpty()) return
        post(ctx, "/retract", JSONObject().put("batches", JSONArray(batches)).put("blobs", JSONArray(blobs)))
    }

    /**
     * Encrypts [payload] for our devices and the peer's and posts it, retrying up to three times
     * with fresh device lists for devices the server reports missing or skipped.
     *
     * [only] sends to exactly these devices of our own account. [onBatch] receives the server
     * batch id as soon as the post returns. Returns the targets that got a copy.
     */
    suspend fun send(ctx: Context, to: Long, payload: JSONObject, ownOnly: Boolean = false,
                     notify: Boolean = true, only: List<Long>? = null, wake: String? = null,
                     onBatch: ((String) -> Unit)? = null, onProgress: ((Float) -> Unit)? = null,
): List<Target> = lock.withLock {
        val delivered = mutableListOf<Target>()
        val plain = payload.toString().toByteArray()
        // With only, no device list is fetched, and to is still sent in the body.
        var targets = only?.map { Target(myUser(ctx), it) } ?: targets(ctx, to, ownOnly)
        repeat(3) attempt@{
            if (targets.isEmpty()) return@withLock delivered
            ensureSessions(ctx, targets)
            val envelopes = JSONArray()
            val built = ArrayList<Target>()
            // A target still without a usable session is left out of this round rather than
            // failing the send.
            db(ctx).tx { SendRound(targets, ctx, plain, envelopes, built)(it) }
            if (envelopes.length() == 0) return@withLock delivered
            val body = JSONObject().put("to", to).put("notify", notify).put("envelopes", envelopes)
            if (wake != null) body.put("wake", wake)
            val r = post(ctx, "/send", body)
            // This runs before skip handling and later rounds, so a caller can retract a batch
            // even if a later round throws.
            r.optString("batch").takeIf { it.isNotEmpty() }?.let { onBatch?.invoke(it) }
            onProgress?.invoke(1f)
            // Sessions with skipped devices are dropped.
            val skipped = r.optJSONArray("skipped") ?: JSONArray()
            val skippedDevs = (0 until skipped.length()).map { skipped.getLong(it) }.toSet()
            for (dev in skippedDevs) {
                db(ctx).writableDatabase.delete("sessions", "device=?", arrayOf(dev.toString()))
            }
            // Skipped devices never count as delivered. The retry keeps only devices listed in
            // missing, so a round with only skipped devices builds an empty target list and the
            // next round returns.
            delivered += built.filter { it.device !in skippedDevs }
            val missing = r.optJSONArray("missing") ?: JSONArray()
            // With only, there is always a single round.
            if (only != null || (missing.length() == 0 && skippedDevs.isEmpty())) return@withLock delivered
            val unknown = (0 until missing.length()).map { missing.getLong(it) }.toSet()
            val paired = delivered.map { it.device }.toSet()
            // Retry with fresh device lists, for missing devices that have no copy yet.
            targets = targets(ctx, to, ownOnly, fresh = true)
                .filter { it.device in unknown && it.device !in paired }
        }
        delivered
    }

    // ---- file keys ------------------------------------------------------
    /** Whether [user] has at least one certified device, using the cached device list. */
    suspend fun canReach(ctx: Context, user: Long): Boolean = lock.withLock {
        peerDevices(ctx, user).devices.isNotEmpty()
    }

    /** Who a file is wrapped to, with freshly fetched device lists. */
    suspend fun fileTargets(ctx: Context, to: Long, ownOnly: Boolean = false): List<Target> =
        lock.withLock { targets(ctx, to, ownOnly, fresh = true) }

    /**
     * Uploads an already-encrypted blob in chunks over the resumable protocol, resuming from
     * the server's offset after errors and waiting out network failures with a growing delay.
     *
     * [onStarted] gets the upload id once it is created; [onWaiting] reports whether we are
     * waiting on the network. Returns the blob id from the finish call.
     */
    suspend fun uploadResumable(
        ctx: Context, to: Long, blob: File, devices: List<Long>,
        onProgress: (Float) -> Unit,
        onWaiting: (Boolean) -> Unit,
        onStarted: (String) -> Unit = {},
    ): String {
        // Clamped to 1 so the progress ratio stays finite.
        val size = maxOf(blob.length(), 1L)
        var id: String? = null
        var received = 0L
        // Sized to our measured speed rather than a fixed guess, bounded both ways.
        var chunk = chunkSize()
        var conflicts = 0
        var wait = 1000L
        while (true) {
            currentCoroutineContext().ensureActive()
            try {
                if (id == null) {
                    val start = post(ctx, "/blobs/resumable", JSONObject().put("to", to).put("size", size))
                    val started = start.getString("id")
                    onStarted(started)
                    id = started
                    // A new upload starts at 0. A resumed one takes the server's offset.
                    received = 0
                } else {
                    received = get(ctx, "/blobs/$id/upload").getLong("received")
                }
                onWaiting(false)
                // Any successful contact resets the backoff.
                wait = 1000L
                onProgress(received.toFloat() / size)
                java.io.RandomAccessFile(blob, "r").use { raf ->
                    val buf = ByteArray(CHUNK_MAX)
                    while (received < size) {
                        currentCoroutineContext().ensureActive()
                        // Never read past the end of the file.
                        val len = minOf(chunk.toLong(), size - received).toInt()
                        // Each chunk seeks to the offset the server reported, not our own running
                        // total.
                        raf.seek(received)
                        raf.readFully(buf, 0, len)
                        val started = System.currentTimeMillis()
                        val resp = try {
                            Api.exec(req(ctx, "/blobs/$id/upload?offset=$received")
                                .post(buf.toRequestBody(OCTET, 0, len)).build(), Api.chunkClient)
                        } catch (e: IOException) {
                            // A failed chunk cuts the speed estimate, so the next one is smaller.
                            lastBps = maxOf(1024.0, lastBps / 3)
                            chunk = chunkSize()
                            throw e
                        }
                        received = resp.getLong("received")
                        val ms = maxOf(System.currentTimeMillis() - started, 1)
                        // This is a 50/50 running average. From 32,768 B/s, a 131,072-byte chunk
                        // sent in 1,000 ms gives 81,920 B/s, so the next chunk is 327,680 bytes.
                        lastBps = lastBps * 0.5 + (len * 1000.0 / ms) * 0.5
                        chunk = chunkSize()
                        android.util.Log.i("LeonUpload", "chunk $len B \u2192 $received/$size in $ms ms (next ${chunk / 1024} KB)")
                        // The conflict count only tracks consecutive 409s.
                        conflicts = 0
                        onProgress(received.toFloat() / size)
                    }
                }
                // All bytes sent; finish returns the stored id.
                return post(ctx, "/blobs/$id/finish", JSONObject().put("devices", JSONArray(devices))).getString("id")
            } catch (e: ApiException) {
                android.util.Log.w("LeonUpload", "upload $id: HTTP ${e.code} ${e.message}")
                // A 409 re-reads the server offset up to six times, then starts a new upload;
                // so does a 404 for a known id.
                if (e.code == 409 && ++conflicts < 6) continue
                // A 404 while id is still null comes from the create call itself; it falls through
                // to the client-error check below and is thrown.
                if (e.code == 409 || (e.code == 404 && id != null)) { id = null; conflicts = 0; continue }
                // Other client errors except 408 and 429 are final.
                if (e.code in 400..499 && e.code != 408 && e.code != 429) throw e
            } catch (e: IOException) {
                android.util.Log.w("LeonUpload", "upload $id: network $e")
            }
            // Otherwise wait, backing off up to 8 s, and resume.
            onWaiting(true)
            delay(wait)
            // Waits run 1 s, 2 s, 4 s, 8 s, 8 s, and so on.
            wait = (wait * 2).coerceAtMost(8000)
        }
    }

    private const val CHUNK_MAX = 524288
    private const val CHUNK_MIN = 16384
    private val OCTET = "application/octet-stream".toMediaType()

    // Rolling upload speed estimate in bytes per second, updated after every chunk.
    @Volatile private var lastBps = 32_768.0
    private fun chunkSize(): Int =
        ((lastBps * 4).toInt()).coerceIn(CHUNK_MIN, CHUNK_MAX)

    /** Uploads an already-encrypted blob from a file in one multipart request. */
    fun uploadBlob(ctx: Context, to: Long, blob: File, devices: List<Long>, onProgress: (Float) -> Unit): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("to", to.toString())
            .apply { for (d in devices) addFormDataPart("devices[]", d.toString()) }
            .addFormDataPart("file", "blob", ProgressBody(blob, "application/octet-stream".toMediaType(), onProgress))
            .build()
        // The whole file goes in one request on the upload client.
        return Api.exec(req(ctx, "/blobs").post(body).build(), Api.uploadClient).getString("id")
    }

    /**
     * Downloads the raw blob into [out], reporting progress in whole percents. Returns false
     * when the server has no such blob.
     */
    fun downloadBlob(ctx: Context, id: String, out: File, onProgress: ((Float) -> Unit)?): Boolean {
        Api.chunkClient.newCall(req(ctx, "/blobs/$id").get().build()).execute().use { r ->
            if (r.code == 404) return false
            if (!r.isSuccessful) throw ApiException(r.code, "Couldn't load media (${r.code})")
            // contentLength() is -1 when unknown, and then no progress is reported.
            val total = r.body!!.contentLength()
            r.body!!.byteStream().use { src ->
                out.outputStream().use { dst ->
                    val buf = ByteArray(64 * 1024)
                    var read = 0L
                    var lastPct = -1
                    while (true) {
                        val n = src.read(buf)
                        if (n <= 0) break
                        dst.write(buf, 0, n)
                        read += n
                        // Only report when the whole percent changes.
                        if (onProgress != null && total > 0) {
                            // Example: 5,000,000 of 10,000,000 bytes gives 50, reported as 0.5.
                            val pct = (read * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(pct / 100f) }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Any failure is ignored.
     */
    fun releaseBlob(ctx: Context, id: String) { try { delete(ctx, "/blobs/$id") } catch (_: Exception) {} }

    // ---- inbox ----------------------------------------------------------
    class Incoming(val fromUser: Long, val fromDevice: Long, val payload: JSONObject, val serverAt: Long)

    internal val drainLock = Mutex()

    /**
     * Pulls the inbox page by page, decrypts each envelope and hands it to [apply] inside a
     * transaction, then acknowledges the page. Envelopes that fail are logged and acknowledged
     * too. Returns the number applied.
     */
    suspend fun drain(ctx: Context, apply: (
        android.database.sqlite.SQLiteDatabase, Incoming
    ) -> Unit): Int = drainLock.withLock {
        /**
         * Without a device nothing is pulled and 0 is returned.
         */
        if (db(ctx).kv("device") == null) return 0
        var count = 0
        // Page until the server reports no more.
        while (true) {
            val r = try { get(ctx, "/inbox?limit=100") } catch (e: ApiException) {
                // The identity is dropped and unlinked is set, and the error still propagates.
                if (e.code == 401) { dropIdentity(ctx); unlinked.value = true }
                throw e
            }
            val arr = r.getJSONArray("envelopes")
            if (arr.length() == 0) break
            val acked = JSONArray()
            // Hold the ratchet lock while decrypting, so sends cannot interleave with session updates.
            lock.withLock {
                val dev = device(ctx)
                for (i in 0 until arr.length()) {
                    val env = arr.getJSONObject(i)
                    // The id is queued for acknowledgement before decryption, so envelopes that
                    // throw below are acknowledged as well.
                    acked.put(env.getLong("id"))
                    val fromUser = env.getLong("from_user")
                    val fromDev = env.getLong("from_device")
                    try {
                        val ct = JSONObject(env.getString("body"))
                        // A pre-key message must come from a certified device with the same
                        // identity keys.
                        if (ct.optString("t") == "pre") {
                            // The cached list is tried first; a fresh fetch happens only for an
                            // unknown sender.
                            val known = peerDevices(ctx, fromUser).devices
                            var sender = known.firstOrNull { it.getLong("id") == fromDev }
                            if (sender == null) {
                                sender = peerDevices(ctx, fromUser, fresh = true).devices
                                    .firstOrNull { it.getLong("id") == fromDev }
                            }
                            val pre = ct.getJSONObject("pre")
                            fun matches(d: JSONObject?) = d != null && d.getString("iks") == pre.getString("iks") &&
                                d.getString("ikd") == pre.getString("ikd")
                            require(matches(sender)) { "sender device is not certified" }
                        }
                        // Resolves our one-time private keys by kind and id.
                        val lookup = ContextKeyLookup(ctx)
                        val decrypted = Le2e.decrypt(dev, sessions(ctx, fromDev), ct, lookup)
                        val payload = JSONObject(String(decrypted.plaintext))
                        // A missing or unparsable timestamp falls back to local time.
                        val serverAt = isoMs(env.optString("ts")) ?: System.currentTimeMillis()
                        // apply and the session save share one transaction. If apply throws, the
                        // session update rolls back with it and the envelope is still
                        // acknowledged.
                        db(ctx).tx { DrainApply(fromDev, fromUser, decrypted, apply, payload, serverAt)(it) }
                        count++
                    } catch (e: Exception) {
                        // A bad envelope is logged and still acknowledged.
                        android.util.Log.w("LeonE2E", "dropped envelope ${env.optLong("id")} from $fromUser/$fromDev: $e")
                    }
                }
            }
            if (!r.optBoolean("more")) {
                // The last page is acknowledged in the background.
                if (acked.length() > 0) ackScope.launch { try { post(ctx, "/ack", JSONObject().put("ids", acked)) } catch (e: Exception) { android.util.Log.w("LeonE2E", "ack failed, will resend: $e") } }
                break
            }
            post(ctx, "/ack", JSONObject().put("ids", acked))
        }
        return count
    }
    private val ackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---- device management -----------------------------------------------
    class MyDevice(val id: Long, val name: String, val platform: String,
                   val approved: Boolean, val lastSeen: String?, val code: String, val me: Boolean)

    fun myDevices(ctx: Context): List<MyDevice> =
        get(ctx, "/state").getJSONArray("devices").let { arr ->
            (0 until arr.length()).map {
                val d = arr.getJSONObject(it)
                MyDevice(d.getLong("id"), d.optString("name"), d.optString("platform"),
                    !d.isNull("cert"),
                    if (d.isNull("last_seen")) null else d.optString("last_seen"),
                    linkCode(d.getString("iks"), d.getString("ikd")),
                    d.getLong("id") == deviceId(ctx))
            }
        }

    /** The first two words of a device's fingerprint. */
    fun linkCode(iks: String, ikd: String): String =
        Le2e.fingerprint(iks, ikd).split(' ').take(2).joinToString(" ")

    /** This device's own link code. */
    fun myLinkCode(ctx: Context): String {
        val dev = device(ctx)
        return linkCode(dev.getJSONObject("iks").getString("pub"), dev.getJSONObject("ikd").getString("pub"))
    }

    /** Copies this account's chat history to a newly linked [device] (e2e/ChatSendHistory.kt). */
    suspend fun sendHistory(ctx: Context, device: Long): Int = com.example.leoncommunity.e2e.sendHistory(ctx, device)

    /** From a new device: asks [device] (the primary) to approve this one, showing our link code. */
    suspend fun sendLink(ctx: Context, device: MyDevice) {
        val me = myUser(ctx)
        // A new device pinned no account key for itself: pin the server's, or no session starts.
        lock.withLock { peerDevices(ctx, me, fresh = true) }
        send(ctx, me, JSONObject().put("k", "link").put("to", me).put("code", myLinkCode(ctx)),
            ownOnly = true, only = listOf(device.id), wake = "link")
    }

    fun approve(ctx: Context, deviceId: Long) {
        val ak = accountKey(ctx) ?: error("Only your primary phone can approve devices.")
        val d = get(ctx, "/state").getJSONArray("devices")
        // first() throws when the id is not in the list.
        val target = (0 until d.length()).map { d.getJSONObject(it) }.first { it.getLong("id") == deviceId }
        val cert = Le2e.certifyDevice(ak, myUser(ctx), target.getString("iks"), target.getString("ikd"))
        post(ctx, "/devices/$deviceId/approve", JSONObject().put("cert", cert))
        // Drop our cached device list.
        db(ctx).putKv("devs:${myUser(ctx)}", null)
    }

    fun removeDevice(ctx: Context, deviceId: Long) {
        delete(ctx, "/devices/$deviceId")
        db(ctx).putKv("devs:${myUser(ctx)}", null)
        db(ctx).writableDatabase.delete("sessions", "device=?", arrayOf(deviceId.toString()))
    }

    /**
     * SimpleDateFormat keeps parse state, hence the synchronized use below.
     */
    private val isoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    /**
     * null or unparsable input gives null.
     */
    fun isoMs(s: String?): Long? = try { synchronized(isoFmt) { isoFmt.parse(s ?: "")?.time } } catch (_: Exception) { null }
}
