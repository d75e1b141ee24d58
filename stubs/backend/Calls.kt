/*
 * Stand-in for the backend's call side, in memory, beside Backend.kt on the same server:
 * - /api/community/call (POST: a 1:1 call room for {user_id, video}), /api/community/call/{code}/end
 *   (the outcome {reason, duration}), /api/community/guest-call (POST: a guest room with its host key,
 *   DELETE /{code}: tear it down), with the app's bearer token;
 * - the call-signalling service under /community/{code}: join, poll, signal, admit, leave
 *   (data/Signal.kt). A keyed join gets an X-Peer-Key that every later request of that peer must
 *   carry. In a guest room only a join with the host key gets in; anyone else knocks and waits in
 *   `waiting` until the host admits or denies. Leaving tells the others with a `state {event: leave}`
 *   message from the leaving peer. The pseudo-peer "ring" (no key) reaches every member.
 * No ICE servers are handed out: peers on 127.0.0.1 need none.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

class Calls(private val backend: Backend) {
    /** A call placed through POST /community/call; [reason] and [duration] come from the first
     *  /end, [ends] counts them. */
    class Call(val code: String, val caller: Long, val callee: Long, val video: Boolean) {
        var ended = false; var reason: String? = null; var duration = 0L; var ends = 0
    }

    private class Peer(val peer: String, val name: String, val key: String)
    private class Msg(val id: Long, val from: String, val to: String?, val type: String, val payload: JsonElement)
    private class Room(val code: String, val owner: Long, val hostKey: String?) {
        val members = LinkedHashMap<String, Peer>()
        val waiting = LinkedHashMap<String, Peer>()
        val denied = HashSet<String>()
        val hosts = HashSet<String>()
        val messages = ArrayList<Msg>()
        var ended = false
    }

    private val rnd = SecureRandom()
    private val calls = LinkedHashMap<String, Call>()
    private val rooms = HashMap<String, Room>()
    private var nextMsg = 1L

    /** The call placed under [code], for tests. */
    fun call(code: String): Call? = synchronized(this) { calls[code] }

    /** Peers in the room under [code] (members, then those still knocking), for tests. */
    fun roomPeers(code: String): Pair<List<String>, List<String>>? = synchronized(this) {
        rooms[code]?.let { it.members.keys.toList() to it.waiting.keys.toList() }
    }

    fun mount(s: HttpServer) {
        s.createContext("/community") { serve(it) { r -> signal(r) } }
        s.createContext("/api/community/call") { serve(it) { r -> callApi(r) } }
        s.createContext("/api/community/guest-call") { serve(it) { r -> guestApi(r) } }
    }

    // ---- plumbing (the same error shape as Backend: status + {message}) --------------------------

    private class Fail(val code: Int, message: String) : Exception(message)
    private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

    private class Req(val ex: HttpExchange, val method: String, val path: List<String>, val query: Map<String, String>, val json: JsonObject) {
        fun header(n: String): String? = ex.requestHeaders.getFirst(n)
    }

    private fun serve(ex: HttpExchange, handler: (Req) -> JsonObject) {
        val (code, body) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (text.isBlank()) JsonObject(emptyMap())
                else runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { fail(400, "Malformed JSON body.") }
            val rel = ex.requestURI.rawPath.removePrefix(ex.httpContext.path).trim('/')
            val segs = if (rel.isEmpty()) emptyList() else rel.split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val r = Req(ex, ex.requestMethod.uppercase(), segs, query, json)
            200 to synchronized(this) { handler(r) }
        } catch (e: Fail) {
            e.code to obj("message" to e.message)
        } catch (e: Exception) {
            500 to obj("message" to "Server error: $e")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun j(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Iterable<*> -> JsonArray(v.map(::j))
        else -> error("not JSON: $v")
    }
    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject(kv.associate { it.first to j(it.second) })
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun JsonObject.need(k: String): String = str(k)?.takeIf { it.isNotBlank() } ?: fail(422, "The $k field is required.")
    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }

    private fun Req.user(): Long =
        backend.userOfToken(header("Authorization")?.removePrefix("Bearer ")?.trim()) ?: fail(401, "Unauthenticated.")

    // ---- /api/community/call, /api/community/guest-call -------------------------------------------

    private fun callApi(r: Req): JsonObject {
        val me = r.user()
        return when {
            r.method == "POST" && r.path.isEmpty() -> {
                val to = (r.json["user_id"] as? JsonPrimitive)?.longOrNull ?: fail(422, "The user_id field is required.")
                if (to == me || !backend.hasUser(to)) fail(422, "The selected user id is invalid.")
                val c = Call(hex(8), me, to, (r.json["video"] as? JsonPrimitive)?.booleanOrNull ?: false)
                calls[c.code] = c
                rooms[c.code] = Room(c.code, me, null)
                obj("code" to c.code, "ice" to emptyList<Any>())
            }
            r.method == "POST" && r.path.size == 2 && r.path[1] == "end" -> {
                val c = calls[r.path[0]]?.takeIf { me == it.caller || me == it.callee } ?: fail(404, "No such call.")
                // The first outcome stands; a later end from the other side changes nothing.
                c.ends++
                if (!c.ended) {
                    c.ended = true
                    c.reason = r.json.str("reason")
                    c.duration = (r.json["duration"] as? JsonPrimitive)?.longOrNull ?: 0L
                }
                rooms[c.code]?.let { if (it.members.isEmpty()) it.ended = true }
                obj("ok" to true)
            }
            else -> fail(404, "Not found.")
        }
    }

    private fun guestApi(r: Req): JsonObject {
        val me = r.user()
        return when {
            r.method == "POST" && r.path.isEmpty() -> {
                val room = Room(hex(8), me, hex(16))
                rooms[room.code] = room
                obj("code" to room.code, "url" to "${backend.signalUrl.removeSuffix("/community")}/g/${room.code}",
                    "host_key" to room.hostKey, "ice" to emptyList<Any>())
            }
            r.method == "DELETE" && r.path.size == 1 -> {
                val room = rooms[r.path[0]]?.takeIf { it.hostKey != null && it.owner == me } ?: fail(404, "No such guest call.")
                room.ended = true
                obj("ok" to true)
            }
            else -> fail(404, "Not found.")
        }
    }

    // ---- /community/{code}/join|poll|signal|admit|leave -------------------------------------------

    private fun members(m: Collection<Peer>) = m.map { obj("peer" to it.peer, "name" to it.name) }

    /** The peer [peer] of [room], proven by its X-Peer-Key. */
    private fun Req.peerIn(room: Room, peer: String): Peer {
        val p = room.members[peer] ?: room.waiting[peer] ?: fail(403, "Not in this room.")
        if (header("X-Peer-Key") != p.key) fail(403, "Wrong peer key.")
        return p
    }

    private fun post(room: Room, from: String, to: String?, type: String, payload: JsonElement) {
        room.messages += Msg(nextMsg++, from, to, type, payload)
    }

    private fun signal(r: Req): JsonObject {
        if (r.path.size != 2) fail(404, "Not found.")
        val room = rooms[r.path[0]] ?: fail(404, "No such room.")
        val b = r.json
        return when (r.method to r.path[1]) {
            "POST" to "join" -> {
                if (room.ended) fail(410, "This call has ended.")
                val peer = b.need("peer")
                val known = room.members[peer] ?: room.waiting[peer]
                // A rejoin keeps its key and place; taking over someone else's peer id needs that key.
                if (known != null && r.header("X-Peer-Key") != known.key) fail(403, "Wrong peer key.")
                val p = known ?: Peer(peer, b.str("name") ?: "", hex(16))
                val host = room.hostKey != null && b.str("host_key") == room.hostKey
                val admitted = room.hostKey == null || host || peer in room.members
                if (admitted) { room.waiting.remove(peer); room.members[peer] = p } else room.waiting[peer] = p
                if (host) room.hosts += peer
                room.denied -= peer
                obj("peer" to peer, "status" to if (admitted) "joined" else "waiting", "cursor" to nextMsg - 1,
                    "members" to members(room.members.values), "host" to host, "key" to p.key.takeIf { b.str("keyed") == "true" })
            }
            "GET" to "poll" -> {
                val peer = r.query["peer"] ?: fail(422, "The peer parameter is required.")
                val since = r.query["since"]?.toLongOrNull() ?: 0L
                val status = when {
                    room.ended -> "ended"
                    peer in room.denied -> "denied"
                    else -> { r.peerIn(room, peer); if (peer in room.members) "joined" else "waiting" }
                }
                val inside = peer in room.members
                val msgs = if (!inside) emptyList() else room.messages.filter {
                    it.id > since && it.from != peer && (it.to == null || it.to == peer)
                }
                obj("cursor" to maxOf(since, nextMsg - 1), "status" to status,
                    "members" to if (inside) members(room.members.values) else emptyList(),
                    "waiting" to if (peer in room.hosts) members(room.waiting.values) else emptyList(),
                    "messages" to msgs.map { obj("id" to it.id, "from" to it.from, "type" to it.type, "payload" to it.payload) })
            }
            "POST" to "signal" -> {
                val from = b.need("from")
                val type = b.need("type")
                val payload = b["payload"] ?: JsonObject(emptyMap())
                if (from == "ring") {
                    // The callee's phone, before it is in the room: ringing / declined, to everyone.
                    if (type != "ring" && type != "decline") fail(422, "Unknown ring signal.")
                    post(room, "ring", null, type, payload)
                } else {
                    if (r.peerIn(room, from).peer !in room.members) fail(403, "Not admitted yet.")
                    val to = b.need("to")
                    if (to !in room.members) fail(404, "No such peer in this room.")
                    post(room, from, to, type, payload)
                }
                obj("ok" to true)
            }
            "POST" to "admit" -> {
                val admitter = b.need("admitter")
                r.peerIn(room, admitter)
                if (admitter !in room.hosts) fail(403, "Only the host lets guests in.")
                val target = room.waiting.remove(b.need("target")) ?: fail(404, "Nobody knocking by that id.")
                if (b.str("decision") == "admit") room.members[target.peer] = target else room.denied += target.peer
                obj("ok" to true)
            }
            "POST" to "leave" -> {
                val peer = b.need("peer")
                r.peerIn(room, peer)
                room.waiting.remove(peer)
                if (room.members.remove(peer) != null) {
                    room.hosts -= peer
                    for (m in room.members.keys) post(room, peer, m, "state", obj("event" to "leave"))
                }
                if (room.members.isEmpty() && calls[room.code]?.ended == true) room.ended = true
                obj("ok" to true)
            }
            else -> fail(404, "Not found.")
        }
    }
}
