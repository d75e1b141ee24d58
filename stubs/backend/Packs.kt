/*
 * Part of the backend stand-in: the model packs the app downloads on demand (media/ModelPack:
 * GET /{remote}/{version}/{part}, signed in, with "Range: bytes=N-" to resume). Files are served
 * from a folder laid out the same way, <root>/<remote>/<version>/<part>; with no folder set, no
 * pack exists.
 */
package stubs.backend

import java.io.File
import java.util.concurrent.atomic.AtomicLong

class Packs(@Volatile var root: File? = null) {
    /** Bytes of pack files sent so far, for tests. */
    val sent = AtomicLong()

    /** The file for a request path, or null when that is no pack part. */
    fun find(path: List<String>): File? {
        val r = root ?: return null
        if (path.size != 3 || path.any { it.isEmpty() || it.startsWith(".") }) return null
        return File(r, path.joinToString("/")).takeIf { it.isFile }
    }

    /** (status, body): the whole file (200), or from the start of an open "bytes=N-" range (206). */
    fun serve(f: File, range: String?): Pair<Int, ByteArray> {
        val all = f.readBytes()
        val from = range?.let { Regex("""bytes=(\d+)-""").matchEntire(it.trim())?.groupValues?.get(1)?.toLongOrNull() }
        val (code, body) = if (from != null && from in 1 until all.size) 206 to all.copyOfRange(from.toInt(), all.size) else 200 to all
        sent.addAndGet(body.size.toLong())
        return code to body
    }
}
