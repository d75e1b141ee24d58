package com.example.leoncommunity.data

import android.content.Context
import android.os.Build
import android.util.Base64
import com.example.leoncommunity.BuildConfig
import com.example.leoncommunity.e2e.Chat
import com.example.leoncommunity.e2e.E2e
import com.example.leoncommunity.e2e.Vault
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin HTTP client for the backend. Auth is `Authorization: Bearer <token>`.
 */
object Api {
    /**
     * 104857600 = 100 × 1024 × 1024, so the limit is 100 MiB.
     */
    const val MAX_UPLOAD_BYTES = 104857600L

    /** The backend's address: the "leon.api_base" setting (a system property, which tests and the
     *  start command point at the stand-in on this machine), else BuildConfig.API_BASE. */
    val BASE: String get() = System.getProperty("leon.api_base") ?: BuildConfig.API_BASE

    internal val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * No write timeout is set here, so OkHttp's 10-second default applies. Large uploads use
     * uploadClient instead.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /* =========================================================================================
     * Session / token
     * ========================================================================================= */

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("leon_community", Context.MODE_PRIVATE)

    /** Decrypted-token cache, so the vault isn't opened on every request. */
    @Volatile private var tokenCache: String? = null

    /** The session token. `token_sealed` is the [Vault]-sealed form; a legacy plaintext
     *  `token` is migrated into `token_sealed` on first read. */
    fun token(ctx: Context): String? {
        // A cache hit skips both prefs and the vault. clear() and login() are the only places that
        // reset or set it.
        tokenCache?.let { return it }
        val p = prefs(ctx)
        // If the sealed blob cannot be opened, this returns null and the user counts as logged
        // out. It does not fall back to a legacy `token`, and nothing is cached, so the next call
        // tries the vault again.
        p.getString("token_sealed", null)?.let { blob ->
            return try {
                Vault.openTagged(blob).also { tokenCache = it }
            } catch (_: Exception) {
                null
            }
        }
        val raw = p.getString("token", null) ?: return null
        // One-time migration of the legacy plaintext token; it stays usable even if sealing fails.
        try {
            // apply() writes in the background. The sealed copy replaces `token` in the same edit,
            // so the plaintext is removed only when sealing succeeds.
            p.edit().putString("token_sealed", Vault.sealTagged(raw)).remove("token").apply()
        } catch (_: Exception) {
        }
        tokenCache = raw
        return raw
    }

    /** Stores [tok] sealed under the current vault key (after E2e replaced that key). */
    internal fun sealToken(ctx: Context, tok: String) {
        prefs(ctx).edit().putString("token_sealed", Vault.sealTagged(tok)).apply()
    }

    fun isLoggedIn(ctx: Context): Boolean = token(ctx) != null
    fun myName(ctx: Context): String? = prefs(ctx).getString("user_name", null)
    /**
     * This is 0 until profile() or updateProfile() has stored an id through remember().
     */
    fun myId(ctx: Context): Long = prefs(ctx).getLong("user_id", 0L)

    fun clear(ctx: Context) {
        tokenCache = null
        // This wipes the whole preferences file, including peer_id, user_id and user_name, so
        // peerId() makes a new id on the next call.
        prefs(ctx).edit().clear().apply()
    }

    /* =========================================================================================
     * Auth
     * ========================================================================================= */

    /** Stable per-install id, generated once and kept in prefs. */
    fun peerId(ctx: Context): String {
        val p = prefs(ctx)
        return p.getString("peer_id", null) ?: UUID.randomUUID().toString()
            .also { p.edit().putString("peer_id", it).apply() }
    }

    fun login(ctx: Context, email: String, password: String): String {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device", Build.MODEL)
        // With a null token no Authorization header is sent. A non-2xx reply throws before
        // anything is stored.
        val json = post("$BASE/login", body.toString(), token = null)
        val tok = json.getString("token")
        // The cache is set before the async prefs write, so token() returns the new token even
        // before that write has landed.
        tokenCache = tok
        // putString with a null value acts as remove(), so a reply without a `user` object clears
        // any stored user_name.
        prefs(ctx).edit()
            // Store only the Vault-sealed form and clear any legacy plaintext copy.
            .putString("token_sealed", Vault.sealTagged(tok)).remove("token")
            .putString("user_name", json.optJSONObject("user")?.optString("name"))
            .apply()
        return tok
    }

    /** Sends a join request; returns the server's message. */
    fun requestJoin(name: String, email: String, password: String, message: String): String {
        val body = JSONObject()
            .put("name", name)
            .put("email", email)
            .put("password", password)
            .put("message", message)
            .put("device", Build.MODEL)
            .put("panel", "community")
        // This default text is used only when the reply has no `message`.
        return post("$BASE/register", body.toString(), token = null)
            .optString("message", "Request sent. You can sign in once an admin approves it.")
    }

    /**
     * Each step is wrapped on its own, so a failure in one never skips the ones after it. clear()
     * runs last and always runs, so the device ends up signed out even when offline.
     */
    fun logout(ctx: Context) {
        // Drop this device's E2E registration BEFORE the token is wiped.
        try {
            // Only a positive device id is removed. This and the server logout both need the
            // token, so they must run before clear().
            E2e.deviceId(ctx).takeIf { it > 0 }?.let { E2e.removeDevice(ctx, it) }
        } catch (_: Exception) {
        }
        try {
            E2e.forget(ctx)
        } catch (_: Exception) {
        }
        try {
            // The token is still readable here because clear() has not run yet.
            post("$BASE/logout", "{}", token(ctx))
        } catch (_: Exception) {
        }
        clear(ctx)
    }

    /* =========================================================================================
     * Profile / settings
     * ========================================================================================= */

    suspend fun profile(ctx: Context): Profile =
        withContext(Dispatchers.IO) {
            // remember() stores the id and name so that myId() and myName() can answer without a
            // network call.
            parseProfile(get("$BASE/community/profile", token(ctx)).getJSONObject("user"))
                .also { remember(ctx, it) }
        }

    suspend fun updateProfile(ctx: Context, name: String, bio: String?): Profile =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("name", name)
                .put("bio", bio ?: JSONObject.NULL)
            parseProfile(
                post("$BASE/community/profile", body.toString(), token(ctx)).getJSONObject("user")
            ).also { remember(ctx, it) }
        }

    suspend fun changePassword(ctx: Context, current: String, newPassword: String) {
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("current_password", current)
                .put("password", newPassword)
            post("$BASE/community/password", body.toString(), token(ctx))
        }
    }

    /** Uploads a JPEG and returns its new URL. */
    suspend fun uploadAvatar(ctx: Context, jpeg: ByteArray): String =
        withContext(Dispatchers.IO) {
            // NO_WRAP keeps line breaks out of the data URI.
            val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
            val body = JSONObject().put("image", "data:image/jpeg;base64,$b64")
            // This throws if the reply has no `avatar`.
            post("$BASE/community/avatar", body.toString(), token(ctx)).getString("avatar")
        }

    internal fun remember(ctx: Context, p: Profile) {
        prefs(ctx).edit()
            .putLong("user_id", p.id)
            .putString("user_name", p.name)
            .apply()
    }

    /**
     * The isNull checks run before optString because optString on a JSON null returns the literal
     * text "null"; this way a missing or null field, or a blank one, becomes a Kotlin null.
     */
    internal fun parseProfile(o: JSONObject): Profile = Profile(
        o.optLong("id"),
        o.optString("name"),
        o.optString("email"),
        o.optString("username"),
        o.takeIf { !it.isNull("bio") }?.optString("bio")?.ifBlank { null },
        o.takeIf { !it.isNull("avatar") }?.optString("avatar")?.ifBlank { null }
    )

    /* =========================================================================================
     * Contacts
     * ========================================================================================= */

    suspend fun contacts(
        ctx: Context,
        active: Boolean = false,
        network: Boolean = true
    ): List<Contact> =
        withContext(Dispatchers.IO) { Chat.contacts(ctx, active, network) }

    /* =========================================================================================
     * Messages
     * ========================================================================================= */

    /** Live peer presence for a DM. */
    suspend fun peer(ctx: Context, userId: Long, active: Boolean): Presence =
        withContext(Dispatchers.IO) { Chat.peer(ctx, userId, active) }

    /**
     * Thread fetch. `since <= 0` loads the tail; `since > 0` fetches only what came after it.
     */
    suspend fun thread(
        ctx: Context,
        userId: Long,
        since: Long = 0L,
        active: Boolean = false,
        network: Boolean = true
    ): ThreadPage =
        withContext(Dispatchers.IO) { Chat.thread(ctx, userId, since, active, network) }

    /** Older (scroll-up) page before [before]. */
    suspend fun older(ctx: Context, userId: Long, before: Long): ThreadPage =
        withContext(Dispatchers.IO) { Chat.older(ctx, userId, before) }

    suspend fun send(
        ctx: Context,
        userId: Long,
        body: String,
        replyTo: Long? = null,
        quote: String? = null
    ): Message = withContext(Dispatchers.IO) { Chat.send(ctx, userId, body, replyTo, quote) }

    /** Sends a coordinate pin with an optional accuracy. */
    suspend fun sendLocation(
        ctx: Context,
        userId: Long,
        lat: Double,
        lng: Double,
        accuracy: Float?,
        replyTo: Long? = null
    ): Message = withContext(Dispatchers.IO) { Chat.sendLocation(ctx, userId, lat, lng, accuracy, replyTo) }

    /** Shares a contact; [leonUserId] links it to a community member. */
    suspend fun sendContact(
        ctx: Context,
        userId: Long,
        leonUserId: Long? = null,
        name: String? = null,
        phone: String? = null
    ): Message = withContext(Dispatchers.IO) { Chat.sendContact(ctx, userId, leonUserId, name, phone) }

    /** Edits your own message. */
    suspend fun edit(ctx: Context, messageId: Long, body: String): Message =
        withContext(Dispatchers.IO) { Chat.edit(ctx, messageId, body) }

    /** Deletes a message; `everyone == true` removes it for both sides. */
    suspend fun delete(ctx: Context, messageId: Long, everyone: Boolean) {
        withContext(Dispatchers.IO) { Chat.delete(ctx, messageId, everyone) }
    }

    /** Forwards a message to several chats and returns the new messages. */
    suspend fun forward(ctx: Context, messageId: Long, to: List<Long>): List<Message> =
        withContext(Dispatchers.IO) { Chat.forward(ctx, messageId, to) }

    /** Pins/unpins a message for the conversation. */
    suspend fun pinMessage(ctx: Context, messageId: Long, pinned: Boolean): Message =
        withContext(Dispatchers.IO) { Chat.pinMessage(ctx, messageId, pinned) }

    suspend fun pinChat(ctx: Context, userId: Long, pinned: Boolean) {
        withContext(Dispatchers.IO) { Chat.pinChat(ctx, userId, pinned) }
    }
    suspend fun muteChat(ctx: Context, userId: Long, muted: Boolean) {
        withContext(Dispatchers.IO) { Chat.muteChat(ctx, userId, muted) }
    }
    suspend fun clearChat(ctx: Context, userId: Long) {
        withContext(Dispatchers.IO) { Chat.clearChat(ctx, userId) }
    }

    /** Message search; `with` scopes it to one chat. */
    suspend fun searchMessages(ctx: Context, q: String, with: Long? = null): List<MessageHit> =
        withContext(Dispatchers.IO) { Chat.searchMessages(ctx, q, with) }

    /** The conversation's shared media/files/links. */
    suspend fun sharedMessages(ctx: Context, userId: Long, type: String): List<Message> =
        withContext(Dispatchers.IO) { Chat.sharedMessages(ctx, userId, type) }
    suspend fun sharedLinks(ctx: Context, userId: Long): List<SharedLink> =
        withContext(Dispatchers.IO) { Chat.sharedLinks(ctx, userId) }

    /** Rich-link preview for a single URL. */
    suspend fun linkPreview(ctx: Context, url: String): LinkPreview? =
        withContext(Dispatchers.IO) { Chat.linkPreview(ctx, url) }

    /** Cached image bytes of a previously fetched preview. */
    fun linkPreviewImage(ctx: Context, key: String): ByteArray? =
        Chat.linkPreviewImage(ctx, key)

    /** Sends picker media (image/video/voice/file) through [Chat]. */
    suspend fun sendMedia(
        ctx: Context,
        userId: Long,
        kind: String,
        file: File,
        durationMs: Long?,
        waveform: List<Int>,
        onProgress: (Float) -> Unit,
        mime: String? = null,
        fileName: String? = null,
        caption: String? = null,
        width: Int? = null,
        height: Int? = null,
        replyTo: Long? = null,
        group: String? = null,
        onWaiting: (Boolean) -> Unit = {}
    ): Message = Chat.sendMedia(
        ctx, userId, kind, file, durationMs, waveform, onProgress, mime,
        fileName, caption, width, height, replyTo, group, onWaiting = onWaiting
    )

    /** Sets/clears a reaction on a message. */
    suspend fun react(ctx: Context, messageId: Long, emoji: String): Message =
        withContext(Dispatchers.IO) { Chat.react(ctx, messageId, emoji) }

    fun mediaCacheFile(ctx: Context, name: String): File = Chat.mediaCacheFile(ctx, name)
    /**
     * There is no withContext here, unlike most wrappers; Chat picks the dispatcher for these
     * calls.
     */
    suspend fun mediaFile(ctx: Context, name: String, onProgress: ((Float) -> Unit)? = null): File =
        Chat.mediaFile(ctx, name, onProgress)

    /* =========================================================================================
     * User search
     * ========================================================================================= */

    suspend fun searchUsers(ctx: Context, q: String): List<SearchUser> =
        withContext(Dispatchers.IO) {
            // URLEncoder does form encoding, so a space in the query goes out as '+'.
            val json = get("$BASE/community/users?q=${URLEncoder.encode(q, "UTF-8")}", token(ctx))
            // A reply without `users` gives an empty list.
            val arr = json.optJSONArray("users") ?: JSONArray()
            (0 until arr.length()).map { parseSearchUser(arr.getJSONObject(it)) }
        }

    /**
     * getLong throws if `id` is missing. Every other field falls back to a default, such as "?"
     * for initials.
     */
    internal fun parseSearchUser(o: JSONObject): SearchUser = SearchUser(
        o.getLong("id"),
        o.optString("name"),
        o.optString("username"),
        o.takeIf { !it.isNull("avatar") }?.optString("avatar")?.ifBlank { null },
        o.optString("initials", "?"),
        o.optString("color", "#10b981")
    )

    /* =========================================================================================
     * Push tokens
     * ========================================================================================= */

    /** Registers this device's push token with the backend. */
    fun registerPush(ctx: Context, token: String) {
        val body = JSONObject()
            .put("token", token)
            .put("device", Build.MODEL)
        post("$BASE/community/push-token", body.toString(), token(ctx))
    }

    /** Drops this device's push token. */
    fun unregisterPush(ctx: Context, fcmToken: String) {
        val body = JSONObject().put("token", fcmToken)
        // DELETE is sent with a JSON body. Errors from exec are not caught here and reach the
        // caller.
        val req = Request.Builder()
            .url("$BASE/community/push-token")
            .header("Authorization", "Bearer ${token(ctx)}")
            .delete(body.toString().toRequestBody(JSON))
            .build()
        exec(req)
    }

    /* =========================================================================================
     * Calls
     * ========================================================================================= */

    /** Realtime socket URL + channel name, or null when realtime is disabled. */
    fun realtime(ctx: Context): Pair<String, String>? {
        val json = get("$BASE/community/realtime", token(ctx))
        // optBoolean treats a missing `enabled` as false, so realtime is off unless the server
        // turns it on.
        if (!json.optBoolean("enabled")) return null
        return json.getString("url") to json.getString("channel")
    }

    /** Signs a private-channel subscription for [socketId] and returns the `auth` string. */
    fun broadcastAuth(ctx: Context, socketId: String, channel: String): String {
        val body = JSONObject()
            .put("socket_id", socketId)
            .put("channel_name", channel)
        return post("$BASE/broadcasting/auth", body.toString(), token(ctx)).getString("auth")
    }

    /** ICE servers for a WebRTC peer connection. */
    suspend fun iceServers(ctx: Context): List<IceServer> =
        withContext(Dispatchers.IO) {
            // A reply without `ice` gives an empty server list.
            parseIce(get("$BASE/community/ice", token(ctx)).optJSONArray("ice") ?: JSONArray())
        }

    /** Result of creating a guest-call room. */
    data class GuestLink(
        val code: String,
        val url: String,
        val hostKey: String,
        val ice: List<IceServer>
    )

    /** Creates a guest-call room and returns its join URL. */
    suspend fun guestCall(ctx: Context, video: Boolean): GuestLink =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("video", video)
            /**
             * getString throws JSONException if code, url or host_key is missing, so an incomplete
             * reply never yields a GuestLink.
             */
            val json = post("$BASE/community/guest-call", body.toString(), token(ctx))
            GuestLink(
                json.getString("code"),
                json.getString("url"),
                json.getString("host_key"),
                parseIce(json.optJSONArray("ice") ?: JSONArray())
            )
        }

    /** Tears down a guest room. */
    fun endGuestCall(ctx: Context, code: String) {
        // Teardown is best effort. Network and HTTP errors are swallowed.
        try {
            exec(
                Request.Builder().url("$BASE/community/guest-call/$code")
                    .header("Authorization", "Bearer ${token(ctx)}")
                    .delete().build()
            )
        } catch (_: Exception) {
        }
    }

    /** Starts a call to [userId] on the server. */
    suspend fun startCall(ctx: Context, userId: Long, video: Boolean): CallInfo =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("user_id", userId)
                .put("video", video)
            val json = post("$BASE/community/call", body.toString(), token(ctx))
            // The own call row, sent to the peer, is what makes the callee's phone ring.
            Chat.callPlaced(ctx, userId, json.getString("code"), video)
            CallInfo(json.getString("code"), parseIce(json.optJSONArray("ice") ?: JSONArray()))
        }

    /** Ends a call: records it locally (and tells the peer), then server-side with an optional
     *  reason and duration. */
    suspend fun endCall(ctx: Context, code: String, reason: String? = null, durSec: Long = 0) {
        withContext(Dispatchers.IO) {
            // A failure to record locally never skips notifying the server below.
            try { Chat.callEnded(ctx, code, reason, durSec) } catch (_: Exception) {}
            // A missing reason is sent as an explicit JSON null for the same reason; a plain put
            // of null would drop the key.
            val body = JSONObject()
                .put("reason", reason ?: JSONObject.NULL)
                .put("duration", durSec)
            post("$BASE/community/call/$code/end", body.toString(), token(ctx))
        }
    }

    /**
     * `urls` may be a string or an array; any other type gives an empty list. As in parseProfile,
     * isNull keeps a JSON null username or credential from becoming the text "null".
     */
    internal fun parseIce(arr: JSONArray): List<IceServer> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // `urls` may be a single string or an array of strings.
            val urls = when (val raw = o.opt("urls")) {
                is JSONArray -> (0 until raw.length()).map { raw.getString(it) }
                is String -> listOf(raw)
                else -> emptyList()
            }
            IceServer(
                urls,
                if (o.isNull("username")) null else o.optString("username"),
                if (o.isNull("credential")) null else o.optString("credential")
            )
        }

    /* =========================================================================================
     * Feedback / bug reports
     * ========================================================================================= */

    /** Your feedback threads with their unread flags. */
    suspend fun feedbackList(ctx: Context): List<FeedbackItem> =
        withContext(Dispatchers.IO) {
            val arr = get("$BASE/feedback", token(ctx)).optJSONArray("items") ?: JSONArray()
            (0 until arr.length()).map { parseFeedback(arr.getJSONObject(it)) }
        }

    /**
     * A null or missing `body` becomes "". When `images` is absent, the list falls back to the
     * single `image` field, which may leave it empty.
     */
    internal fun parseFeedback(o: JSONObject): FeedbackItem {
        val messages = o.optJSONArray("messages") ?: JSONArray()
        return FeedbackItem(
            o.optLong("id"),
            o.optString("kind"),
            o.optString("subject"),
            o.optString("status"),
            o.optString("created"),
            o.optString("preview"),
            o.optBoolean("unread"),
            (0 until messages.length()).map { i ->
                val m = messages.getJSONObject(i)
                FeedbackMessage(
                    m.optString("from"),
                    m.optBoolean("mine"),
                    m.optBoolean("admin"),
                    m.takeIf { !it.isNull("avatar") }?.optString("avatar")?.ifBlank { null },
                    m.optString("body"),
                    m.takeIf { !it.isNull("image") }?.optString("image")?.ifBlank { null },
                    m.optString("at"),
                    // Falls back to the single `image` field when there is no `images` array.
                    m.optJSONArray("images")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                        ?: listOfNotNull(m.takeIf { !it.isNull("image") }?.optString("image")?.ifBlank { null })
                )
            },
            o.optBoolean("editable"),
            o.optBoolean("edited"),
            if (o.isNull("body")) "" else o.optString("body")
        )
    }

    /** Adds each JPEG as an `images[]` part named `screenshotN.jpg`. */
    private fun MultipartBody.Builder.images(images: List<ByteArray>): MultipartBody.Builder {
        // The part names start at 1: the first image is screenshot1.jpg, the second
        // screenshot2.jpg.
        images.forEachIndexed { i, bytes ->
            addFormDataPart(
                "images[]", "screenshot${i + 1}.jpg",
                bytes.toRequestBody("image/jpeg".toMediaType())
            )
        }
        return this
    }

    /** The same, called as `Api.images(builder, images)` from outside Api. */
    internal fun images(mb: MultipartBody.Builder, images: List<ByteArray>) = mb.images(images)

    internal fun multipart(ctx: Context, url: String, form: MultipartBody): JSONObject =
        exec(
            Request.Builder().url(url)
                .header("Authorization", "Bearer ${token(ctx)}")
                .post(form)
                .build()
        )

    /** Opens a thread with optional screenshots. */
    suspend fun sendFeedback(
        ctx: Context,
        kind: String,
        subject: String,
        body: String,
        images: List<ByteArray> = emptyList()
    ) {
        withContext(Dispatchers.IO) {
            val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("kind", kind)
                .addFormDataPart("subject", subject)
                .addFormDataPart("body", body)
                .images(images)
                .build()
            multipart(ctx, "$BASE/feedback", form)
        }
    }

    /** Appends a follow-up, optionally with screenshots, to a thread. */
    suspend fun replyFeedback(
        ctx: Context,
        id: Long,
        body: String,
        images: List<ByteArray> = emptyList()
    ) {
        withContext(Dispatchers.IO) {
            val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("body", body)
                .images(images)
                .build()
            multipart(ctx, "$BASE/feedback/$id/reply", form)
        }
    }

    /** Edits your ticket: type/title/body, which attachments to `keep`, and new `images`. */
    suspend fun editFeedback(
        ctx: Context,
        id: Long,
        kind: String,
        subject: String,
        body: String,
        keep: List<String>,
        images: List<ByteArray>
    ) {
        withContext(Dispatchers.IO) {
            // Each kept attachment goes in as its own `keep[]` part. An empty keep list sends no
            // `keep[]` part at all.
            val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("kind", kind)
                .addFormDataPart("subject", subject)
                .addFormDataPart("body", body)
                .apply { keep.forEach { addFormDataPart("keep[]", it) } }
                .images(images)
                .build()
            multipart(ctx, "$BASE/feedback/$id", form)
        }
    }

    /** Marks a thread read. */
    suspend fun markFeedbackSeen(ctx: Context, id: Long) {
        withContext(Dispatchers.IO) { post("$BASE/feedback/$id/seen", "{}", token(ctx)) }
    }

    /** Unread feedback state for the badge. */
    suspend fun feedbackUnread(ctx: Context): FeedbackUnread =
        withContext(Dispatchers.IO) {
            // A missing `count` reads as 0.
            FeedbackUnread(get("$BASE/feedback/unread", token(ctx)).optInt("count"))
        }

    /** Fetches a screenshot by URL, or null. `/feedback/img/` paths are rewritten to
     *  `/api/feedback/img/` and sent with the bearer token. Small access-ordered LRU
     *  (24 entries) so repeated views don't re-hit the network. */
    private val imgCache = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
        // With access order (the `true` argument), each get moves an entry to the newest end.
        // removeEldestEntry runs after each insert, so the map never holds more than 24 entries.
        // Reads also change the order, which is why every access is synchronized.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>) = size > 24
    }

    fun imageBytes(ctx: Context, url: String): ByteArray? {
        // The lock is held only for the lookup, never during the network fetch. Two callers who
        // both miss will each download, and the last write wins.
        synchronized(imgCache) { imgCache[url] }?.let { return it }
        return try {
            // For example, ".../feedback/img/a.jpg" becomes ".../api/feedback/img/a.jpg". The
            // cache key stays the original url.
            val rel = url.replace("/feedback/img/", "/api/feedback/img/")
            val req = Request.Builder().url(rel).apply {
                // The Authorization header is added only when a token exists.
                token(ctx)?.let { header("Authorization", "Bearer $it") }
            }.get().build()
            // This calls the client directly instead of exec() because the body is raw bytes, not
            // JSON. A non-2xx reply gives null instead of throwing, and a null is never cached, so
            // a later call retries.
            client.newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
                ?.also { bytes -> synchronized(imgCache) { imgCache[url] = bytes } }
        } catch (_: Exception) {
            // Any failure, including a malformed url, gives null.
            null
        }
    }

    /* =========================================================================================
     * Plumbing
     * ========================================================================================= */

    internal fun get(url: String, token: String?): JSONObject {
        val builder = Request.Builder().url(url)
        if (token != null) builder.header("Authorization", "Bearer $token")
        return exec(builder.get().build())
    }

    internal fun post(url: String, body: String, token: String?): JSONObject {
        val builder = Request.Builder().url(url)
        if (token != null) builder.header("Authorization", "Bearer $token")
        return exec(builder.post(body.toRequestBody(JSON)).build())
    }

    /** Long timeouts for large uploads. */
    internal val uploadClient = client.newBuilder()
        .writeTimeout(10, TimeUnit.MINUTES)
        .readTimeout(10, TimeUnit.MINUTES)
        .build()

    /** Short timeouts with connection retry, for chunked transfers. */
    internal val chunkClient = client.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** Runs [req] and parses the JSON body; a non-2xx response throws [ApiException] with the
     *  server's `message` (or `HTTP <code>`). A blank body yields an empty object. */
    internal fun exec(req: Request, via: OkHttpClient = client): JSONObject =
        via.newCall(req.newBuilder().header("Accept", "application/json").build()).execute().use { res ->
            val text = res.body?.string() ?: ""
            if (!res.isSuccessful) {
                // runCatching covers bodies that are not JSON, such as an HTML error page.
                // optString gives "" when there is no `message`.
                val msg = runCatching { JSONObject(text).optString("message") }.getOrNull() ?: ""
                // For example, a 500 reply with an HTML body throws ApiException(500, "HTTP 500").
                throw ApiException(res.code, msg.ifEmpty { "HTTP ${res.code}" })
            }
            // A blank 2xx body becomes an empty object. Callers' opt* reads then return their
            // defaults, while get* reads throw JSONException.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
}
