/*
 * Stand-in for the app's backend server: a small in-memory HTTP server (JDK HttpServer plus
 * kotlinx-serialization-json trees) for tests and the start command. It serves the REST calls the
 * app makes under /api (accounts, profile, avatar, user search, people, typing, push tokens, ICE)
 * and the end-to-end relay under /api/e2e (devices, prekeys, fan-out send, inbox, blobs). Calls and
 * their signalling under /community are in Calls.kt. All state lives in memory and is lost on stop.
 * Only 127.0.0.1 is bound.
 */
package stubs.backend

import com.example.leoncommunity.data.Api
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.Json

/** An error reply: status [code] with JSON `{message}`, the shape `Api.exec` reads. */
class HttpError(val code: Int, message: String) : Exception(message)

internal fun fail(code: Int, message: String): Nothing = throw HttpError(code, message)

// ---- JSON helpers (kotlinx JsonElement trees) ----------------------------------------------------

private fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> error("not JSON: $v")
}

internal fun obj(vararg kv: Pair<String, Any?>) = JsonObject(kv.associate { it.first to j(it.second) })
private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
private fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
private fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())
private fun JsonObject.need(k: String): String = str(k)?.takeIf { it.isNotBlank() } ?: fail(422, "The $k field is required.")
private fun JsonArray.longs(): List<Long> = mapNotNull { (it as? JsonPrimitive)?.longOrNull }

// ---- request / response ----------------------------------------------------------------------------

internal class Part(val name: String, val filename: String?, val data: ByteArray)

internal class Req(
    val method: String, val path: List<String>, val query: Map<String, String>,
    val headers: Headers, val body: ByteArray,
) {
    val json: JsonObject by lazy {
        val text = String(body, Charsets.UTF_8)
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { fail(400, "Malformed JSON body.") }
    }
    val parts: List<Part> by lazy { multipart(headers.getFirst("Content-Type") ?: "", body) }
    fun field(name: String) = parts.firstOrNull { it.name == name }?.let { String(it.data, Charsets.UTF_8) }

    /** Wildcard captures when [m] and the "/"-separated [pattern] ("*" = any segment) match. */
    fun match(m: String, pattern: String): List<String>? {
        val p = pattern.split('/')
        if (m != method || p.size != path.size) return null
        val caps = ArrayList<String>()
        for (i in p.indices) if (p[i] == "*") caps += path[i] else if (p[i] != path[i]) return null
        return caps
    }
}

/** A plain 256 px map tile whose colour follows its z/x/y: red the zoom, green the column, blue the row. */
private fun tile(z: Int, x: Int, y: Int): ByteArray =
    java.io.ByteArrayOutputStream().also { out ->
        val img = java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val rgb = ((z * 16) and 0xFF shl 16) or ((x * 40) and 0xFF shl 8) or ((y * 40) and 0xFF)
        for (px in 0 until 256) for (py in 0 until 256) img.setRGB(px, py, rgb)
        javax.imageio.ImageIO.write(img, "png", out)
    }.toByteArray()

internal class Resp(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

internal fun ok(vararg kv: Pair<String, Any?>) = Resp(200, obj(*kv).toString().toByteArray())

/** Minimal multipart/form-data parser: splits on the boundary and reads each part's name. */
private fun multipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
        ?: fail(400, "Expected multipart/form-data.")
    val delim = "\r\n--$boundary".toByteArray()
    val data = "\r\n".toByteArray() + body // so the first delimiter looks like all the others
    val out = ArrayList<Part>()
    var pos = indexOf(data, delim, 0).takeIf { it >= 0 } ?: fail(400, "Malformed multipart body.")
    while (true) {
        val start = pos + delim.size
        if (start + 2 <= data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
        val headEnd = indexOf(data, "\r\n\r\n".toByteArray(), start).takeIf { it >= 0 } ?: fail(400, "Malformed multipart part.")
        val next = indexOf(data, delim, headEnd + 4).takeIf { it >= 0 } ?: fail(400, "Unterminated multipart body.")
        val head = String(data, start, headEnd - start, Charsets.UTF_8)
        val disp = head.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: ""
        val name = Regex("[; ]name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: ""
        val filename = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
        out += Part(name, filename, data.copyOfRange(headEnd + 4, next))
        pos = next
    }
    return out
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    val first = needle[0]
    var i = from
    val last = hay.size - needle.size
    outer@ while (i <= last) {
        if (hay[i] != first) { i++; continue }
        for (k in 1 until needle.size) if (hay[i + k] != needle[k]) { i++; continue@outer }
        return i
    }
    return -1
}

// ---- state -------------------------------------------------------------------------------------

internal class User(
    val id: Long, var name: String, val email: String, var username: String, var password: String,
) {
    var bio: String? = null
    var avatarVer = 0
    var seen = 0L
    var ak: String? = null // account-key public half, set by the primary device
}

internal class Device(
    val id: Long, val user: Long, val token: String, val name: String, val platform: String,
    val iks: String, val ikd: String, val idsig: String, var spk: JsonElement, val pq: JsonElement,
) {
    var cert: String? = null
    var seen = 0L
    val opk = ArrayDeque<JsonElement>()
    val pqk = ArrayDeque<JsonElement>()
    val inbox = LinkedHashMap<Long, Env>()
}

internal class Env(val id: Long, val fromUser: Long, val fromDevice: Long, val body: String, val ts: Long)
internal class Batch(val sender: Long, val queued: List<Pair<Long, Long>>) // (device, envelope id)

internal class Blob(val id: String, val owner: Long, val ownerDevice: Long, val size: Long) {
    val buf = ByteArrayOutputStream(minOf(size, 1L shl 20).toInt())
    var bytes: ByteArray? = null // set once the upload is finished
    val devices = mutableSetOf<Long>()
    val at = System.currentTimeMillis()
}

private val TYPING = setOf("typing", "photo", "file", "video", "audio", "voice", "video_note", "recording", "recording_video", "stop")
private val COLORS = listOf("#10b981", "#3b82f6", "#8b5cf6", "#ec4899", "#f59e0b", "#ef4444", "#14b8a6", "#6366f1")
private const val MAX_UPLOAD = Api.MAX_UPLOAD_BYTES
private const val ONLINE_MS = 60_000L

class Backend {
    private val lock = Any()
    private val rnd = SecureRandom()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile private var port = 0

    internal val users = LinkedHashMap<Long, User>()
    private val tokens = HashMap<String, Long>()          // bearer token → user id
    internal val devices = LinkedHashMap<Long, Device>()
    private val devTokens = HashMap<String, Long>()       // X-E2E-Device token → device id
    internal val batches = HashMap<String, Batch>()
    internal val blobs = HashMap<String, Blob>()
    private val avatars = HashMap<Long, ByteArray>()
    private val pushTokens = LinkedHashMap<String, Pair<Long, String>>() // token → (user, device model)
    private val typing = HashMap<Pair<Long, Long>, Pair<String, Long>>() // (from, to) → (action, at)
    private var nextUser = 1L
    private var nextDevice = 1L
    private var nextEnv = 1L

    /** Model packs served from a folder (Packs.kt). */
    val packs = Packs()
    /** While set, chunk uploads of blobs wait for it (tests hold an upload in flight). */
    @Volatile var uploadGate: java.util.concurrent.CountDownLatch? = null
    /** While above zero, each map tile request answers 503 and counts it down (tests break a tile for a moment). */
    @Volatile var failTiles = 0
    /** While set, GET /community/ice answers 503 (tests of a call that can't get its ICE servers). */
    @Volatile var iceDown = false
    val baseUrl: String get() = "http://127.0.0.1:$port/api"
    val signalUrl: String get() = "http://127.0.0.1:$port/community"

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        realtime.watch(s.createContext("/api") { serve(it, ::api) })
        calls.mount(s)
        pool = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        server = s
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0); server = null
        pool?.shutdownNow(); pool = null
    }

    /** Creates a ready account (as an approved join request would) and returns its id. */
    fun addUser(name: String, email: String, password: String, username: String): Long = synchronized(lock) {
        require(users.values.none { it.email.equals(email, true) }) { "email taken: $email" }
        require(users.values.none { it.username.equals(username, true) }) { "username taken: $username" }
        val u = User(nextUser++, name, email, username, hash(password))
        users[u.id] = u
        u.id
    }

    /** The realtime socket and its pushes (Realtime.kt). */
    val realtime = Realtime(this)
    /** Feedback, the server-residue audit and app releases (Desks.kt). */
    val desks = Desks(this)
    /** Calls and their signalling rooms (Calls.kt). */
    val calls = Calls(this)
    internal fun userOfToken(bearer: String?): Long? = synchronized(lock) { bearer?.let { tokens[it] } }
    internal fun hasUser(id: Long): Boolean = synchronized(lock) { id in users }

    /** Last typing action [from] sent to [to], with its server time, for tests. */
    fun typingOf(from: Long, to: Long): Pair<String, Long>? = synchronized(lock) { typing[from to to] }

    /** Ids of [user]'s encryption devices, for tests. */
    fun devicesOf(user: Long): List<Long> = synchronized(lock) { devices.values.filter { it.user == user }.map { it.id } }

    /** The sending devices of the envelopes waiting for [device], for tests. */
    fun inboxOf(device: Long): List<Long> = synchronized(lock) { devices[device]!!.inbox.values.map { it.fromDevice } }

    /** One-time prekeys (classic, post-quantum) [device] still has on the server, for tests. */
    fun prekeysOf(device: Long): Pair<Int, Int> = synchronized(lock) { devices[device]!!.let { it.opk.size to it.pqk.size } }

    /** Push tokens registered for [user], for tests. */
    fun pushTokensOf(user: Long): List<String> = synchronized(lock) { pushTokens.filterValues { it.first == user }.keys.toList() }

    // ---- plumbing ------------------------------------------------------------------------------

    private fun serve(ex: HttpExchange, handler: (Req) -> Resp) {
        val resp = try {
            val body = ex.requestBody.readBytes()
            val rel = ex.requestURI.rawPath.removePrefix(ex.httpContext.path)
            val segs = rel.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val req = Req(ex.requestMethod.uppercase(), segs, query, ex.requestHeaders, body)
            if (req.method == "POST" && rel.endsWith("/upload")) uploadGate?.await(30, java.util.concurrent.TimeUnit.SECONDS)
            synchronized(lock) { handler(req) }
        } catch (e: HttpError) {
            Resp(e.code, obj("message" to e.message).toString().toByteArray())
        } catch (e: Exception) {
            Resp(500, obj("message" to "Server error: $e").toString().toByteArray())
        }
        ex.responseHeaders.set("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.code, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
        if (resp.body.isNotEmpty()) ex.responseBody.use { it.write(resp.body) }
        ex.close()
    }

    private class Route(val method: String, val pattern: String, val handler: (Req, List<String>) -> Resp)

    private val apiRoutes = ArrayList<Route>()
    internal fun on(method: String, pattern: String, h: (Req, List<String>) -> Resp) { apiRoutes += Route(method, pattern, h) }

    private fun api(r: Req): Resp =
        apiRoutes.firstNotNullOfOrNull { rt -> r.match(rt.method, rt.pattern)?.let { rt.handler(r, it) } }
            ?: packs.find(r.path)?.takeIf { r.method == "GET" }?.let { r.user(); packs.serve(it, r.headers.getFirst("Range")).let { (c, b) -> Resp(c, b, "application/octet-stream") } }
            ?: fail(404, "Not found.")

    private fun now() = System.currentTimeMillis()
    internal fun iso(ms: Long) = Instant.ofEpochSecond(ms / 1000).toString()
    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun hash(pw: String) = hex(8).let { salt -> "$salt:${sha(salt + pw)}" }
    private fun checkPw(u: User, pw: String) = u.password.split(':').let { (salt, h) -> sha(salt + pw) == h }

    private fun Req.bearer() = headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    internal fun Req.user(): User {
        val u = bearer()?.let { tokens[it] }?.let { users[it] } ?: fail(401, "Unauthenticated.")
        u.seen = now()
        return u
    }

    /** The caller's E2E device from X-E2E-Device; 401 when it is unknown or not the caller's. */
    private fun Req.device(u: User): Device {
        val d = headers.getFirst("X-E2E-Device")?.let { devTokens[it] }?.let { devices[it] }
        if (d == null || d.user != u.id) fail(401, "Unknown encryption device.")
        d.seen = now()
        return d
    }

    private fun Req.e2e(): Pair<User, Device> = user().let { it to device(it) }

    private fun avatarUrl(u: User) = if (u.avatarVer == 0) null else "$baseUrl/avatars/${u.id}-${u.avatarVer}.jpg"
    private fun initials(name: String) =
        name.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
    private fun online(u: User) = now() - u.seen < ONLINE_MS && tokens.containsValue(u.id)

    private fun profile(u: User) = obj(
        "id" to u.id, "name" to u.name, "email" to u.email, "username" to u.username,
        "bio" to u.bio, "avatar" to avatarUrl(u),
    )

    private fun card(u: User) = linkedMapOf<String, Any?>(
        "id" to u.id, "name" to u.name, "username" to u.username, "avatar" to avatarUrl(u),
        "initials" to initials(u.name), "color" to COLORS[(u.id % COLORS.size).toInt()],
    )

    private fun freeUsername(seed: String): String {
        val base = seed.lowercase().filter { it.isLetterOrDigit() || it == '_' }.ifEmpty { "user" }.take(24)
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }
            .first { n -> users.values.none { it.username == n } }
    }

    private fun dropDevice(d: Device) {
        devices.remove(d.id)
        devTokens.remove(d.token)
    }

    private fun approvedOf(user: Long) = devices.values.filter { it.user == user && it.cert != null }

    // ---- routes ------------------------------------------------------------------------------------

    init {
        // Accounts. Registering creates the account at once (the stand-in has no admin to approve).
        on("POST", "register") { r, _ ->
            val name = r.json.need("name").trim()
            val email = r.json.need("email").trim()
            val password = r.json.need("password")
            if (!Regex("[^@\\s]+@[^@\\s]+").matches(email)) fail(422, "The email must be a valid email address.")
            if (password.length < 8) fail(422, "The password must be at least 8 characters.")
            if (users.values.any { it.email.equals(email, true) }) fail(422, "The email has already been taken.")
            val u = User(nextUser++, name, email, freeUsername(email.substringBefore('@')), hash(password))
            users[u.id] = u
            ok("message" to "Request received. You can sign in now.")
        }
        on("POST", "login") { r, _ ->
            val email = r.json.need("email").trim()
            val u = users.values.firstOrNull { it.email.equals(email, true) }
            if (u == null || !checkPw(u, r.json.need("password"))) fail(422, "These credentials do not match our records.")
            val t = hex(32)
            tokens[t] = u.id
            u.seen = now()
            ok("token" to t, "user" to profile(u))
        }
        on("POST", "logout") { r, _ -> r.user(); tokens.remove(r.bearer()); ok("message" to "Signed out.") }

        // Profile.
        on("GET", "community/profile") { r, _ -> ok("user" to profile(r.user())) }
        on("POST", "community/profile") { r, _ ->
            val u = r.user()
            val name = r.json.need("name").trim()
            if (name.length > 255) fail(422, "The name may not be greater than 255 characters.")
            u.name = name
            u.bio = r.json.str("bio")?.trim()?.ifEmpty { null }
            ok("user" to profile(u))
        }
        on("POST", "community/password") { r, _ ->
            val u = r.user()
            if (!checkPw(u, r.json.str("current_password") ?: "")) fail(422, "The current password is incorrect.")
            val pw = r.json.need("password")
            if (pw.length < 8) fail(422, "The password must be at least 8 characters.")
            u.password = hash(pw)
            ok("message" to "Password changed.")
        }
        on("POST", "community/avatar") { r, _ ->
            val u = r.user()
            val uri = r.json.need("image")
            if (!uri.startsWith("data:image/") || !uri.contains(";base64,")) fail(422, "The image must be a base64 data URI.")
            val bytes = runCatching { Base64.getDecoder().decode(uri.substringAfter(";base64,")) }.getOrNull()
            if (bytes == null || bytes.isEmpty()) fail(422, "The image could not be decoded.")
            if (bytes.size > 10 shl 20) fail(422, "The image may not be greater than 10 MB.")
            avatars[u.id] = bytes
            u.avatarVer++
            ok("avatar" to avatarUrl(u), "user" to profile(u))
        }
        on("GET", "avatars/*") { _, (file) ->
            val (id, ver) = Regex("(\\d+)-(\\d+)\\.jpg").matchEntire(file)?.destructured ?: fail(404, "Not found.")
            val u = users[id.toLong()]
            if (u == null || u.avatarVer != ver.toInt()) fail(404, "Not found.")
            Resp(200, avatars[u.id]!!, "image/jpeg")
        }

        // People.
        on("GET", "community/users") { r, _ ->
            val me = r.user()
            val q = (r.query["q"] ?: "").trim().removePrefix("@").lowercase()
            val hits = users.values.filter { it.id != me.id }
                .filter { q.isEmpty() || it.name.lowercase().contains(q) || it.username.lowercase().contains(q) }
                .take(50)
            ok("users" to hits.map(::card))
        }
        on("GET", "community/people") { r, _ ->
            r.user()
            val ids = (r.query["ids"] ?: "").split(',').mapNotNull { it.trim().toLongOrNull() }.distinct().take(200)
            ok("people" to ids.mapNotNull { users[it] }.map { u ->
                card(u) + mapOf("online" to online(u), "last_seen" to u.seen.takeIf { it > 0 }?.let(::iso), "bio" to u.bio)
            })
        }
        on("POST", "community/typing/*") { r, (peer) ->
            val me = r.user()
            val to = peer.toLongOrNull()?.let { users[it] } ?: fail(404, "No such user.")
            if (to.id == me.id) fail(422, "You can't send typing to yourself.")
            val a = r.json.need("a")
            if (a !in TYPING) fail(422, "Unknown typing action.")
            typing[me.id to to.id] = a to now()
            ok("ok" to true)
        }
        on("POST", "community/push-token") { r, _ ->
            val u = r.user()
            pushTokens[r.json.need("token")] = u.id to (r.json.str("device") ?: "")
            ok("ok" to true)
        }
        on("DELETE", "community/push-token") { r, _ ->
            val u = r.user()
            val t = r.json.need("token")
            if (pushTokens[t]?.first == u.id) pushTokens.remove(t)
            ok("ok" to true)
        }
        desks.routes() // feedback, server residue, app updates (Desks.kt)
        // No TURN/STUN server runs next to the stand-in; an empty list keeps calls on host candidates.
        on("GET", "community/ice") { r, _ -> r.user(); if (iceDown) fail(503, "ICE servers unavailable."); ok("ice" to emptyList<Any>()) }

        e2eRoutes()
    }

    // ---- E2E relay (E2e.kt) -------------------------------------------------------------------------

    private fun deviceJson(d: Device) = mapOf(
        "id" to d.id, "name" to d.name, "platform" to d.platform, "cert" to d.cert,
        "last_seen" to d.seen.takeIf { it > 0 }?.let(::iso), "iks" to d.iks, "ikd" to d.ikd, "idsig" to d.idsig,
    )

    private fun keyCounts(d: Device) = obj("opk" to d.opk.size, "pq" to d.pqk.size)

    private fun addKeys(d: Device, body: JsonObject) {
        body.arr("opk").forEach { if (it is JsonObject && it.long("id") != null) d.opk.addLast(it) }
        body.arr("pqk").forEach { if (it is JsonObject && it.long("id") != null) d.pqk.addLast(it) }
    }

    private fun Req.blobFor(id: String, u: User): Blob = blobs[id]?.takeIf { it.owner == u.id } ?: fail(404, "No such upload.")

    private fun e2eRoutes() {
        on("GET", "e2e/state") { r, _ ->
            val u = r.user()
            // Without X-E2E-Device (E2e.accountHasKey) there is no "me".
            val me = if (r.headers.getFirst("X-E2E-Device") != null) r.device(u) else null
            ok(
                "me" to me?.id, "approved" to (me?.cert != null), "ak" to u.ak,
                "devices" to devices.values.filter { it.user == u.id }.map(::deviceJson),
            )
        }
        on("POST", "e2e/devices") { r, _ ->
            val u = r.user()
            val b = r.json
            val spk = b["spk"] as? JsonObject ?: fail(422, "The spk field is required.")
            val pq = b["pq"] as? JsonObject ?: fail(422, "The pq field is required.")
            val ak = b.str("ak")
            val cert = if (ak != null) b.need("cert") else null
            if (ak != null) {
                // A primary device sets the account key; replacing an existing one needs `reset`,
                // which also unlinks every other device of the account.
                if (u.ak != null && u.ak != ak && !b.bool("reset")) fail(409, "This account already has an account key.")
                if (b.bool("reset")) devices.values.filter { it.user == u.id }.forEach(::dropDevice)
                u.ak = ak
            }
            val d = Device(
                nextDevice++, u.id, hex(32), b.str("name") ?: "Device", b.str("platform") ?: "unknown",
                b.need("iks"), b.need("ikd"), b.need("idsig"), spk, pq,
            )
            d.cert = cert
            d.seen = now()
            addKeys(d, b)
            devices[d.id] = d
            devTokens[d.token] = d.id
            ok("token" to d.token, "device" to deviceJson(d))
        }
        on("POST", "e2e/devices/*/approve") { r, (id) ->
            val (u, me) = r.e2e()
            if (me.cert == null) fail(403, "Only an approved device can approve others.")
            val d = id.toLongOrNull()?.let { devices[it] }?.takeIf { it.user == u.id } ?: fail(404, "No such device.")
            d.cert = r.json.need("cert")
            ok("device" to deviceJson(d))
        }
        on("DELETE", "e2e/devices/*") { r, (id) ->
            val (u, _) = r.e2e()
            val d = id.toLongOrNull()?.let { devices[it] }?.takeIf { it.user == u.id } ?: fail(404, "No such device.")
            dropDevice(d)
            ok("ok" to true)
        }
        on("GET", "e2e/keys") { r, _ -> ok("keys" to keyCounts(r.e2e().second)) }
        on("POST", "e2e/keys") { r, _ ->
            val d = r.e2e().second
            addKeys(d, r.json)
            (r.json["spk"] as? JsonObject)?.let { d.spk = it }
            ok("keys" to keyCounts(d))
        }
        on("GET", "e2e/users/*/devices") { r, (id) ->
            r.e2e()
            val u = id.toLongOrNull()?.let { users[it] } ?: fail(404, "No such user.")
            ok("ak" to u.ak, "devices" to approvedOf(u.id).map(::deviceJson))
        }
        on("POST", "e2e/users/*/bundles") { r, (id) ->
            r.e2e()
            val u = id.toLongOrNull()?.let { users[it] } ?: fail(404, "No such user.")
            val want = r.json.arr("devices").longs().toSet()
            // Each bundle consumes one one-time prekey of each kind; the signed PQ key is the last resort.
            ok("devices" to approvedOf(u.id).filter { it.id in want }.map { d ->
                deviceJson(d) + mapOf("spk" to d.spk, "pq" to (d.pqk.removeFirstOrNull() ?: d.pq), "opk" to d.opk.removeFirstOrNull())
            })
        }
        on("POST", "e2e/send") { r, _ ->
            val (u, me) = r.e2e()
            val to = r.json.long("to")?.let { users[it] } ?: fail(422, "The to field must name a user.")
            // Every approved device of the recipient and of the sender, except the sending device.
            val expected = (approvedOf(to.id) + approvedOf(u.id)).map { it.id }.toSet() - me.id
            val sent = LinkedHashSet<Long>()
            val skipped = ArrayList<Long>()
            val queued = ArrayList<Pair<Long, Long>>()
            for (e in r.json.arr("envelopes")) {
                val eo = e as? JsonObject ?: fail(422, "Each envelope must be an object.")
                val dev = eo.long("device") ?: fail(422, "Each envelope needs a device.")
                val body = when (val b = eo["body"]) {
                    is JsonPrimitive -> b.takeIf { it.isString }?.content
                    is JsonObject -> b.toString()
                    else -> null
                } ?: fail(422, "Each envelope needs a body.")
                if (dev !in expected) { skipped += dev; continue } // unknown, removed or unapproved
                if (!sent.add(dev)) continue
                val env = Env(nextEnv++, u.id, me.id, body, now())
                devices[dev]!!.inbox[env.id] = env
                queued += dev to env.id
            }
            val batch = hex(12)
            batches[batch] = Batch(u.id, queued)
            ok("batch" to batch, "skipped" to skipped, "missing" to (expected - sent).toList())
        }
        on("POST", "e2e/retract") { r, _ ->
            val (u, _) = r.e2e()
            var n = 0
            for (id in r.json.arr("batches").mapNotNull { (it as? JsonPrimitive)?.content }) {
                val b = batches[id]?.takeIf { it.sender == u.id } ?: continue
                for ((dev, env) in b.queued) if (devices[dev]?.inbox?.remove(env) != null) n++
                batches.remove(id)
            }
            for (id in r.json.arr("blobs").mapNotNull { (it as? JsonPrimitive)?.content }) {
                if (blobs[id]?.owner == u.id) { blobs.remove(id); n++ }
            }
            ok("retracted" to n)
        }
        on("GET", "e2e/inbox") { r, _ ->
            val d = r.e2e().second
            val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 100
            ok(
                "envelopes" to d.inbox.values.take(limit).map {
                    mapOf("id" to it.id, "from_user" to it.fromUser, "from_device" to it.fromDevice, "body" to it.body, "ts" to iso(it.ts))
                },
                "more" to (d.inbox.size > limit),
            )
        }
        on("POST", "e2e/ack") { r, _ ->
            val d = r.e2e().second
            ok("acked" to r.json.arr("ids").longs().count { d.inbox.remove(it) != null })
        }

        // Blobs: whole-file multipart, or the resumable create / offset / chunk / finish protocol.
        on("POST", "e2e/blobs") { r, _ ->
            val (u, me) = r.e2e()
            r.field("to")?.toLongOrNull()?.let { users[it] } ?: fail(422, "The to field must name a user.")
            val file = r.parts.firstOrNull { it.name == "file" } ?: fail(422, "The file field is required.")
            if (file.data.size > MAX_UPLOAD) fail(413, "The file is too large.")
            val b = Blob(hex(16), u.id, me.id, file.data.size.toLong())
            b.bytes = file.data
            b.devices += r.parts.filter { it.name == "devices[]" }.mapNotNull { String(it.data).trim().toLongOrNull() }
            blobs[b.id] = b
            ok("id" to b.id)
        }
        on("POST", "e2e/blobs/resumable") { r, _ ->
            val (u, me) = r.e2e()
            r.json.long("to")?.let { users[it] } ?: fail(422, "The to field must name a user.")
            val size = r.json.long("size") ?: fail(422, "The size field is required.")
            if (size <= 0) fail(422, "The size must be positive.")
            if (size > MAX_UPLOAD) fail(413, "The file is too large.")
            val b = Blob(hex(16), u.id, me.id, size)
            blobs[b.id] = b
            ok("id" to b.id, "received" to 0)
        }
        on("GET", "e2e/blobs/*/upload") { r, (id) ->
            val b = r.blobFor(id, r.e2e().first)
            ok("received" to (b.bytes?.size ?: b.buf.size()), "size" to b.size)
        }
        on("POST", "e2e/blobs/*/upload") { r, (id) ->
            val b = r.blobFor(id, r.e2e().first)
            val offset = r.query["offset"]?.toLongOrNull() ?: fail(422, "The offset parameter is required.")
            val received = (b.bytes?.size ?: b.buf.size()).toLong()
            if (b.bytes != null || offset != received) throw HttpError(409, "Offset mismatch; the server has $received bytes.")
            if (received + r.body.size > b.size) fail(422, "The chunk goes past the declared size.")
            b.buf.write(r.body)
            ok("received" to b.buf.size())
        }
        on("POST", "e2e/blobs/*/finish") { r, (id) ->
            val b = r.blobFor(id, r.e2e().first)
            if (b.bytes == null) {
                if (b.buf.size().toLong() != b.size) fail(409, "The upload is incomplete (${b.buf.size()} of ${b.size} bytes).")
                b.bytes = b.buf.toByteArray()
                b.buf.reset()
            }
            b.devices += r.json.arr("devices").longs()
            ok("id" to b.id)
        }
        // Map tiles (the app's tile host points here in tests): each drawn from its z/x/y.
        on("GET", "tiles/*/*/*") { _, (z, x, y) ->
            if (failTiles > 0) { failTiles--; fail(503, "The tile server is busy.") }
            Resp(200, tile(z.toInt(), x.toInt(), y.removeSuffix(".png").toInt()), "image/png")
        }
        on("GET", "e2e/blobs/*") { r, (id) ->
            val (u, me) = r.e2e()
            val b = blobs[id]?.takeIf { it.bytes != null && (it.owner == u.id || me.id in it.devices) } ?: fail(404, "No such blob.")
            Resp(200, b.bytes!!, "application/octet-stream")
        }
        on("DELETE", "e2e/blobs/*") { r, (id) ->
            val (u, me) = r.e2e()
            val b = blobs[id] ?: fail(404, "No such blob.")
            when {
                // A recipient releases its copy; the blob goes once every recipient has.
                me.id in b.devices -> { b.devices -= me.id; if (b.devices.isEmpty()) blobs.remove(id) }
                b.owner == u.id -> blobs.remove(id)
                else -> fail(404, "No such blob.")
            }
            ok("ok" to true)
        }
    }
}

/** Starts the stand-in on the port given as the first argument (default 8787) and blocks. */
fun main(args: Array<String>) {
    val backend = Backend()
    backend.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    args.getOrNull(1)?.let { backend.packs.root = java.io.File(it) } // a folder of model packs
    println("Backend stand-in: ${backend.baseUrl} (signalling: ${backend.signalUrl})")
    Thread.currentThread().join()
}
