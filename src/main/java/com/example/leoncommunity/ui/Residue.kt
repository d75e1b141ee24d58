package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.e2e.Chat
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the server holds right now (ServerResiduePage), from `GET /community/residue`: the
 * envelopes and files of an account that nobody has picked up yet. The server sees only
 * ciphertext, so what a sent message was comes from this phone's own record of its batches.
 */
object Residue {
    /** One message or file on the server: who it is from or for, the devices it waits for, its
     *  size, when it arrived (ms), the start of its ciphertext (or blob id), and what it is. */
    class Item(
        val peer: String, val devices: List<String>, val bytes: Long, val at: Long,
        val head: String?, val kind: String, val note: String?,
    )

    class Report(
        val name: String,
        val incoming: List<Item>, val outgoing: List<Item>,
        val filesIn: List<Item>, val filesOut: List<Item>,
        val retainDays: Int,
    ) {
        val total: Int get() = incoming.size + outgoing.size + filesIn.size + filesOut.size
        val clean: Boolean get() = total == 0
    }

    /** One account in the auditor's listing, with its counts; [oldest] is 0 when it has nothing. */
    class Person(
        val id: Long, val name: String, val username: String,
        val inN: Int, val outN: Int, val filesIn: Int, val filesOut: Int,
        val bytes: Long, val oldest: Long,
    ) {
        val total: Int get() = inN + outN + filesIn + filesOut
    }

    /** My report, and whether this account may audit everyone's. */
    fun mine(ctx: Context): Pair<Report, Boolean> {
        val j = Api.get("${Api.BASE}/community/residue", Api.token(ctx))
        return report(ctx, j.getJSONObject("report")) to j.optBoolean("auditor")
    }

    /** Another account's report (auditors only). */
    fun of(ctx: Context, id: Long): Report =
        report(ctx, Api.get("${Api.BASE}/community/residue/$id", Api.token(ctx)).getJSONObject("report"))

    /** Every account with what the server holds for it (auditors only). */
    fun people(ctx: Context): List<Person> {
        val arr = Api.get("${Api.BASE}/community/residue/people", Api.token(ctx)).optJSONArray("people") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            Person(
                p.getLong("id"), p.optString("name"), p.optString("username"),
                p.optInt("in"), p.optInt("out"), p.optInt("files_in"), p.optInt("files_out"),
                p.optLong("bytes"), p.optLong("oldest"),
            )
        }
    }

    /** A label and an icon for a message kind. */
    fun describe(kind: String): Pair<String, ImageVector> = when (kind) {
        "text" -> "message" to Icons.Filled.Sms
        "photo" -> "photo" to Icons.Filled.Image
        "gif" -> "GIF" to Icons.Filled.Gif
        "video" -> "video" to Icons.Filled.Videocam
        "video_note" -> "video note" to Icons.Filled.Videocam
        "voice" -> "voice message" to Icons.Filled.Mic
        "audio" -> "audio" to Icons.Filled.MusicNote
        "file" -> "file" to Icons.Filled.InsertDriveFile
        "location" -> "location" to Icons.Filled.Place
        "contact" -> "contact" to Icons.Filled.Person
        "call" -> "call" to Icons.Filled.Call
        else -> "message" to Icons.Filled.Mail
    }

    private fun report(ctx: Context, o: JSONObject): Report {
        // The kinds of my own sent messages, by the batch the server filed them under.
        val kinds = Chat.sentKinds(ctx)
        return Report(
            o.optString("name"),
            items(o, "incoming", kinds), items(o, "outgoing", kinds),
            items(o, "files_in", kinds), items(o, "files_out", kinds),
            o.optInt("retain_days", 30),
        )
    }

    private fun items(o: JSONObject, key: String, kinds: Map<String, String>): List<Item> {
        val arr = o.optJSONArray(key) ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val entry = arr.getJSONObject(i)
            val devs = entry.optJSONArray("devices") ?: JSONArray()
            Item(
                entry.optString("peer", "—"), (0 until devs.length()).map(devs::getString),
                entry.optLong("bytes"), entry.optLong("at"), entry.str("head"),
                entry.str("batch")?.let { b -> kinds[b] } ?: "message", entry.str("note"),
            )
        }
    }

    private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).ifEmpty { null }
}
