/*
 * Stand-in for the backend's realtime side, beside Backend.kt on 127.0.0.1: the Pusher protocol
 * (version 7) a Laravel backend broadcasts with, on a WebSocket server of Java-WebSocket.
 * - GET /api/community/realtime: {enabled, url, channel}, the socket's address and the caller's
 *   private channel `private-user.{id}`;
 * - POST /api/broadcasting/auth {socket_id, channel_name}: signs a subscription to the caller's own
 *   channel (`key:HMAC-SHA256(socket_id:channel)`), refuses any other;
 * - the socket: `pusher:connection_established` with a socket id, `pusher:subscribe` with that
 *   signature, `pusher:ping`/`pusher:pong`, and the events pushed on a user's channel:
 *   `envelope` {from, to} once /e2e/send queued something for them (or for their other devices),
 *   `typing` {from, a} after /community/typing/{peer}, and `presence` {user, online} to everyone
 *   else when a user's first socket subscribes or their last one closes.
 * It watches Backend's /api context through a filter, so Backend's routes stay as they are.
 */
package stubs.backend

import com.sun.net.httpserver.Filter
import com.sun.net.httpserver.HttpContext
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class Realtime(private val backend: Backend) {
    private val rnd = SecureRandom()
    private val secret = ByteArray(32).also(rnd::nextBytes)
    private val ids = HashMap<WebSocket, String>()   // open socket → its socket id
    private val subs = HashMap<WebSocket, Long>()    // subscribed socket → user
    private var server: Server? = null

    /** Whether [user] has a subscribed socket now, for tests. */
    fun online(user: Long): Boolean = synchronized(this) { user in subs.values }

    /** Serves the realtime routes and the socket next to Backend's [api] context, and watches
     *  that context for what the socket pushes. */
    fun watch(api: HttpContext) {
        val ws = Server().also { it.isDaemon = true; it.start() }
        ws.started.await()
        server = ws
        api.filters += Pushes()
        api.server.createContext("/api/community/realtime") { ex ->
            reply(ex) { user, _ ->
                obj("enabled" to true, "url" to "ws://127.0.0.1:${ws.port}/app/leon?protocol=7", "channel" to "private-user.$user")
            }
        }
        api.server.createContext("/api/broadcasting/auth") { ex ->
            reply(ex) { user, body ->
                val socket = body.str("socket_id") ?: throw HttpError(422, "The socket_id field is required.")
                val channel = body.str("channel_name") ?: throw HttpError(422, "The channel_name field is required.")
                if (channel != "private-user.$user") throw HttpError(403, "This channel is not yours.")
                obj("auth" to sign(socket, channel))
            }
        }
    }

    private fun sign(socket: String, channel: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return "leon:" + mac.doFinal("$socket:$channel".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun obj(vararg kv: Pair<String, Any?>) = buildJsonObject {
        for ((k, v) in kv) when (v) {
            is Boolean -> put(k, v)
            is Number -> put(k, v)
            else -> put(k, v?.toString())
        }
    }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.content

    /** A Pusher frame; `data` travels as a JSON string. */
    private fun frame(event: String, data: JsonObject, channel: String? = null) = buildJsonObject {
        put("event", event)
        if (channel != null) put("channel", channel)
        put("data", data.toString())
    }.toString()

    /** Sends [event] on [user]'s channel to each of their subscribed sockets. */
    private fun push(user: Long, event: String, data: JsonObject) {
        val to = synchronized(this) { subs.filterValues { it == user }.keys.toList() }
        val text = frame(event, data, "private-user.$user")
        for (s in to) runCatching { s.send(text) }
    }

    /** Tells everyone else that [user] came online or went away. */
    private fun presence(user: Long, online: Boolean) {
        val others = synchronized(this) { subs.values.filter { it != user }.toSet() }
        for (u in others) push(u, "presence", obj("user" to user, "online" to online))
    }

    private fun reply(ex: HttpExchange, handle: (Long, JsonObject) -> JsonObject) {
        val (code, out) = try {
            val user = backend.userOfToken(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
                ?: throw HttpError(401, "Unauthenticated.")
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as JsonObject
            200 to handle(user, body)
        } catch (e: HttpError) {
            e.code to obj("message" to e.message)
        } catch (e: Exception) {
            400 to obj("message" to "Bad request: $e")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** After a request the /api context answered with 200: the pushes it causes. */
    private inner class Pushes : Filter() {
        override fun description() = "realtime pushes"

        override fun doFilter(ex: HttpExchange, chain: Chain) {
            val body = ex.requestBody.readBytes()
            ex.setStreams(ByteArrayInputStream(body), null)
            chain.doFilter(ex)
            if (ex.requestMethod != "POST" || ex.responseCode != 200) return
            val user = backend.userOfToken(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()) ?: return
            val json = runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)) as JsonObject }.getOrNull() ?: return
            val path = ex.requestURI.path.removePrefix("/api/").trim('/')
            when {
                path == "e2e/send" -> {
                    val to = json["to"]?.jsonPrimitive?.longOrNull ?: return
                    for (u in setOf(to, user)) push(u, "envelope", obj("from" to user, "to" to to))
                }
                path.startsWith("community/typing/") -> {
                    val peer = path.substringAfterLast('/').toLongOrNull() ?: return
                    push(peer, "typing", obj("from" to user, "a" to json.str("a")))
                }
            }
        }
    }

    private inner class Server : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        val started = CountDownLatch(1)

        override fun onStart() = started.countDown()

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val id = "${rnd.nextInt(1_000_000)}.${rnd.nextInt(1_000_000)}"
            synchronized(this@Realtime) { ids[conn] = id }
            conn.send(frame("pusher:connection_established", obj("socket_id" to id, "activity_timeout" to 120)))
        }

        override fun onMessage(conn: WebSocket, message: String) {
            val m = runCatching { Json.parseToJsonElement(message) as JsonObject }.getOrNull() ?: return
            when (m.str("event")) {
                "pusher:ping" -> conn.send(frame("pusher:pong", JsonObject(emptyMap())))
                "pusher:subscribe" -> {
                    val data = m["data"] as? JsonObject ?: return
                    val channel = data.str("channel") ?: ""
                    val user = channel.removePrefix("private-user.").toLongOrNull()
                    val id = synchronized(this@Realtime) { ids[conn] }
                    if (user == null || id == null || data.str("auth") != sign(id, channel)) {
                        conn.send(frame("pusher:error", obj("code" to 4009, "message" to "Subscription refused: bad signature.")))
                        return
                    }
                    val first = synchronized(this@Realtime) { (user !in subs.values).also { subs[conn] = user } }
                    conn.send(frame("pusher_internal:subscription_succeeded", JsonObject(emptyMap()), channel))
                    if (first) presence(user, true)
                }
            }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            val (user, last) = synchronized(this@Realtime) {
                ids.remove(conn)
                val u = subs.remove(conn)
                u to (u != null && u !in subs.values)
            }
            if (user != null && last) presence(user, false)
        }

        override fun onError(conn: WebSocket?, ex: Exception) {}
    }
}
