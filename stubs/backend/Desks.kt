/*
 * Part of the backend stand-in, on its /api routes: the desks beside the messenger.
 * - Feedback (data/Api feedback calls): /feedback (list, new report), /feedback/{id} (edit while the
 *   team has not answered), /feedback/{id}/reply, /feedback/{id}/seen, /feedback/unread and the
 *   screenshots under /feedback/img/{name}. The team's side is [answer], for tests.
 * - Server residue (ui/Residue.kt): /community/residue (my report, and whether I may audit),
 *   /community/residue/{id} and /community/residue/people (auditors only), read off the relay's
 *   envelopes and blobs. Auditors are set with [auditors].
 * - App updates (update/Updater.kt): /community/app/latest and the package file; none is published
 *   until a test calls [publish].
 */
package stubs.backend

import java.security.MessageDigest
import kotlinx.serialization.json.JsonPrimitive

class Desks(private val backend: Backend) {
    private class Msg(val team: Boolean, val body: String, val images: List<String>, val at: Long)
    private class Ticket(val id: Long, val user: Long, var kind: String, var subject: String, val created: Long) {
        val messages = ArrayList<Msg>() // the first one is the report itself
        var seen = 0L
        var edited = false
        val answered get() = messages.any { it.team }
        val unread get() = messages.any { it.team && it.at > seen }
    }

    private val threads = LinkedHashMap<Long, Ticket>()
    private val images = HashMap<String, ByteArray>()
    private var nextTicket = 1L
    private var nextImage = 1L
    private var release: Map<String, Any?>? = null
    private var pkg: ByteArray? = null

    /** Update checks answered so far, for tests. */
    val checks = java.util.concurrent.atomic.AtomicInteger()

    /** Accounts that may see everyone's residue. */
    val auditors: MutableSet<Long> = java.util.Collections.synchronizedSet(HashSet())

    /** The team answers [user]'s newest report, for tests. */
    fun answer(user: Long, body: String) = synchronized(this) {
        val t = threads.values.last { it.user == user }
        t.messages += Msg(true, body, emptyList(), maxOf(System.currentTimeMillis(), t.seen + 1))
    }

    /** Publishes a release of the app with its package file, for tests. */
    fun publish(versionCode: Int, versionName: String, file: ByteArray) = synchronized(this) {
        val sha = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        pkg = file
        release = mapOf(
            "version_code" to versionCode, "version_name" to versionName, "title" to "Leon Community $versionName",
            "notes" to "Fixes and improvements.", "abi" to "universal", "file" to "leon-community-$versionName.apk",
            "size" to file.size, "sha256" to sha, "url" to "${backend.baseUrl}/community/app/package",
        )
    }

    /** Takes the release back, for tests. */
    fun withdraw() = synchronized(this) { release = null; pkg = null }

    // Screenshot URLs are given without /api; Api.imageBytes puts it back.
    private fun imageUrl(name: String) = backend.baseUrl.removeSuffix("/api") + "/feedback/img/$name"

    private fun Req.text(k: String): String? =
        if (headers.getFirst("Content-Type")?.startsWith("multipart/") == true) field(k)
        else (json[k] as? JsonPrimitive)?.content

    private fun Req.newImages(): List<String> =
        if (headers.getFirst("Content-Type")?.startsWith("multipart/") != true) emptyList()
        else parts.filter { it.name == "images[]" }.map { p -> "${nextImage++}.jpg".also { images[it] = p.data } }

    private fun ticket(id: String, user: Long): Ticket =
        id.toLongOrNull()?.let { threads[it] }?.takeIf { it.user == user } ?: fail(404, "No such report.")

    private fun json(t: Ticket, name: String) = mapOf(
        "id" to t.id, "kind" to t.kind, "subject" to t.subject, "status" to if (t.answered) "answered" else "open",
        "created" to backend.iso(t.created), "preview" to t.messages.last().body, "unread" to t.unread,
        "editable" to !t.answered, "edited" to t.edited, "body" to t.messages.first().body,
        "messages" to t.messages.map { m ->
            mapOf(
                "from" to if (m.team) "Leon team" else name, "mine" to !m.team, "admin" to m.team, "avatar" to null,
                "body" to m.body, "image" to m.images.firstOrNull()?.let(::imageUrl),
                "images" to m.images.map(::imageUrl), "at" to backend.iso(m.at),
            )
        },
    )

    internal fun routes() = with(backend) {
        on("GET", "feedback") { r, _ ->
            val u = r.user()
            synchronized(this@Desks) { ok("items" to threads.values.filter { it.user == u.id }.reversed().map { json(it, u.name) }) }
        }
        on("POST", "feedback") { r, _ ->
            val u = r.user()
            val body = r.text("body")?.trim().orEmpty().ifEmpty { fail(422, "The body field is required.") }
            synchronized(this@Desks) {
                val t = Ticket(nextTicket++, u.id, r.text("kind") ?: "bug", r.text("subject").orEmpty(), System.currentTimeMillis())
                t.messages += Msg(false, body, r.newImages(), t.created)
                threads[t.id] = t
                ok("id" to t.id)
            }
        }
        on("POST", "feedback/*") { r, (id) ->
            val u = r.user()
            synchronized(this@Desks) {
                val t = ticket(id, u.id)
                if (t.answered) fail(403, "The team has answered; the report can't be changed.")
                val first = t.messages.first()
                val keep = r.parts.filter { it.name == "keep[]" }.map { String(it.data) }
                t.kind = r.text("kind") ?: t.kind
                t.subject = r.text("subject") ?: t.subject
                t.messages[0] = Msg(false, r.text("body")?.trim().orEmpty().ifEmpty { first.body },
                    first.images.filter { imageUrl(it) in keep } + r.newImages(), first.at)
                t.edited = true
                ok("id" to t.id)
            }
        }
        on("POST", "feedback/*/reply") { r, (id) ->
            val u = r.user()
            synchronized(this@Desks) {
                val t = ticket(id, u.id)
                t.messages += Msg(false, r.text("body")?.trim().orEmpty().ifEmpty { fail(422, "The body field is required.") },
                    r.newImages(), System.currentTimeMillis())
                ok("id" to t.id)
            }
        }
        on("POST", "feedback/*/seen") { r, (id) ->
            val u = r.user()
            synchronized(this@Desks) { ticket(id, u.id).seen = System.currentTimeMillis(); ok("ok" to true) }
        }
        on("GET", "feedback/unread") { r, _ ->
            val u = r.user()
            synchronized(this@Desks) { ok("count" to threads.values.count { it.user == u.id && it.unread }) }
        }
        on("GET", "feedback/img/*") { r, (name) ->
            r.user()
            synchronized(this@Desks) { images[name] }?.let { Resp(200, it, "image/jpeg") } ?: fail(404, "No such image.")
        }

        on("GET", "community/residue") { r, _ ->
            val u = r.user()
            ok("report" to residue(u), "auditor" to (u.id in auditors))
        }
        on("GET", "community/residue/people") { r, _ ->
            if (r.user().id !in auditors) fail(403, "Auditors only.")
            ok("people" to users.values.map { u ->
                val rep = residue(u)
                val all = listOf("incoming", "outgoing", "files_in", "files_out").flatMap { rep[it] as List<Map<String, Any?>> }
                mapOf(
                    "id" to u.id, "name" to u.name, "username" to u.username,
                    "in" to rep.size("incoming"), "out" to rep.size("outgoing"),
                    "files_in" to rep.size("files_in"), "files_out" to rep.size("files_out"),
                    "bytes" to all.sumOf { it["bytes"] as Long }, "oldest" to (all.minOfOrNull { it["at"] as Long } ?: 0L),
                )
            })
        }
        on("GET", "community/residue/*") { r, (id) ->
            if (r.user().id !in auditors) fail(403, "Auditors only.")
            ok("report" to residue(id.toLongOrNull()?.let { users[it] } ?: fail(404, "No such user.")))
        }

        on("GET", "community/app/latest") { _, _ -> ok("release" to synchronized(this@Desks) { release }).also { checks.incrementAndGet() } }
        on("GET", "community/app/package") { _, _ ->
            synchronized(this@Desks) { pkg }?.let { Resp(200, it, "application/vnd.android.package-archive") } ?: fail(404, "No release.")
        }
    }

    private fun Map<String, Any?>.size(k: String) = (this[k] as List<*>).size

    /** What the relay holds from or for [u]: envelopes waiting in inboxes (a sent batch is one item)
     *  and uploaded files not yet released by every device they are for. */
    private fun residue(u: User): Map<String, Any?> = with(backend) {
        val mine = devices.values.filter { it.user == u.id }.map { it.id }.toSet()
        fun name(user: Long) = users[user]?.name ?: "—"
        fun devs(ids: Collection<Long>) = ids.mapNotNull { devices[it]?.let { d -> "${name(d.user)}'s ${d.name}" } }
        val batchOf = batches.flatMap { (b, batch) -> batch.queued.map { it.second to b } }.toMap()
        // (device, envelope) still waiting anywhere
        val waiting = devices.values.flatMap { d -> d.inbox.values.map { d.id to it } }
        val incoming = waiting.filter { it.first in mine && it.second.fromUser != u.id }.map { (dev, e) ->
            item(name(e.fromUser), devs(listOf(dev)), e.body.length.toLong(), e.ts, e.body.take(24), batchOf[e.id])
        }
        val outgoing = waiting.filter { it.second.fromUser == u.id }.groupBy { batchOf[it.second.id] }.map { (b, list) ->
            val e = list.first().second
            val peer = list.map { devices[it.first]!!.user }.firstOrNull { it != u.id } ?: u.id
            item(name(peer), devs(list.map { it.first }), list.sumOf { it.second.body.length.toLong() }, e.ts, e.body.take(24), b)
        }
        val files = blobs.values.filter { it.bytes != null }
        val filesOut = files.filter { it.owner == u.id }.map { b ->
            val peer = b.devices.mapNotNull { devices[it]?.user }.firstOrNull { it != u.id }
            item(peer?.let(::name) ?: "—", devs(b.devices), b.size, b.at, b.id.take(16), null)
        }
        val filesIn = files.filter { it.owner != u.id && it.devices.any { d -> d in mine } }.map { b ->
            item(name(b.owner), devs(b.devices.filter { it in mine }), b.size, b.at, b.id.take(16), null)
        }
        mapOf(
            "name" to u.name, "incoming" to incoming, "outgoing" to outgoing,
            "files_in" to filesIn, "files_out" to filesOut, "retain_days" to 30,
        )
    }

    private fun item(peer: String, devices: List<String>, bytes: Long, at: Long, head: String, batch: String?) = mapOf(
        "peer" to peer, "devices" to devices, "bytes" to bytes, "at" to at, "head" to head, "batch" to batch, "note" to null,
    )
}
