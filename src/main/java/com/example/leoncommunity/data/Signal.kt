package com.example.leoncommunity.data

import com.example.leoncommunity.BuildConfig

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the community group‑call signalling service.
 *
 *   POST {BASE}/{code}/join    {peer,name,keyed:true,host_key?}
 *                       -> {peer,status,cursor,members[],host,key}
 *   GET  {BASE}/{code}/poll?peer=&since=
 *                       -> {cursor,status,members[],waiting[],messages[]}
 *     • messages are {id,from,type,payload}.
 *   POST {BASE}/{code}/admit   {admitter,target,decision:"admit"|"deny"}
 *   POST {BASE}/{code}/signal  {from,to,type,payload}
 *   POST {BASE}/{code}/leave   {peer}
 *
 * Requests carry `X-Peer-Key` (returned by join when keyed=true) to prove the
 * caller owns the peer it claims.
 */
object Signal {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** The "leon.signal_base" setting (a system property), else BuildConfig.SIGNAL_BASE. */
    private val BASE: String get() = System.getProperty("leon.signal_base") ?: BuildConfig.SIGNAL_BASE

    /** Room member: peer id + display name */
    data class Member(val peer: String, val name: String)
    data class JoinResult(val peer: String, val status: String, val cursor: Long,
                          val members: List<Member>, val host: Boolean = false)
    data class SignalMsg(val id: Long, val from: String, val type: String, val payload: JSONObject?)
    data class PollResult(val cursor: Long, val status: String,
                          val messages: List<SignalMsg>, val members: List<Member>,
                          val waiting: List<Member> = emptyList())

    // Per-(code|peer) auth key granted on a keyed join.
    private val keys = ConcurrentHashMap<String, String>()
    /**
     * With no stored key the request is sent without the header rather than failing.
     */
    private fun Request.Builder.keyed(code: String, peer: String): Request.Builder {
        keys["$code|$peer"]?.let { header("X-Peer-Key", it) }
        return this
    }

    /** Join the room. If [hostKey] is given it is sent as `host_key`. */
    fun join(code: String, peer: String, name: String, hostKey: String? = null): JoinResult {
        val body = JSONObject().put("peer", peer).put("name", name).put("keyed", true)
            .apply { if (hostKey != null) put("host_key", hostKey) }
            .toString().toRequestBody(JSON)
        // A key already held from an earlier keyed join of the same code and peer is sent again on
        // rejoin.
        val req = Request.Builder().url("$BASE/$code/join").keyed(code, peer).post(body).build()
        val j = exec(req)
        // org.json's optString can return the literal text "null" for a JSON null, so both that
        // and an empty string are ignored. Otherwise no key is stored and later calls go out
        // without X-Peer-Key.
        j.optString("key").takeIf { it.isNotEmpty() && it != "null" }?.let { keys["$code|$peer"] = it }
        return JoinResult(j.optString("peer", peer), j.optString("status", "unknown"),
            j.optLong("cursor", 0), parseMembers(j.optJSONArray("members")), j.optBoolean("host"),
        )
    }

    /** Fetch messages newer than [since], plus the current members and waiting peers. */
    fun poll(code: String, peer: String, since: Long): PollResult {
        val req = Request.Builder()
            .url("$BASE/$code/poll?peer=${URLEncoder.encode(peer, "UTF-8")}&since=$since")
            .keyed(code, peer).get().build()
        val j = exec(req)
        val arr = j.optJSONArray("messages") ?: JSONArray()
        val msgs = (0 until arr.length()).map {
            val m = arr.getJSONObject(it)
            // A missing id reads as 0. The payload is null when absent or not an object.
            SignalMsg(m.optLong("id"), m.optString("from"), m.optString("type"), m.optJSONObject("payload"))
        }
        // The cursor falls back to since rather than 0, so a reply without one never rewinds the
        // next poll.
        return PollResult(j.optLong("cursor", since), j.optString("status", "unknown"), msgs,
            parseMembers(j.optJSONArray("members")), parseMembers(j.optJSONArray("waiting")))
    }

    /** Admits / denies a lobby peer. */
    fun admit(code: String, admitter: String, target: String, yes: Boolean) {
        val body = JSONObject().put("admitter", admitter).put("target", target)
            .put("decision", if (yes) "admit" else "deny").toString().toRequestBody(JSON)
        exec(Request.Builder().url("$BASE/$code/admit").keyed(code, admitter).post(body).build())
    }

    fun signal(code: String, from: String, to: String, type: String, payload: JSONObject) {
        val body = JSONObject().put("from", from).put("to", to).put("type", type)
            .put("payload", payload).toString().toRequestBody(JSON)
        exec(Request.Builder().url("$BASE/$code/signal").keyed(code, from).post(body).build())
    }

    /** Tell the group this device is ringing / declining (pseudo‑peer "ring", no key). */
    fun ringing(code: String) = pseudo(code, "ring")
    fun declined(code: String) = pseudo(code, "decline")
    private fun pseudo(code: String, type: String) {
        val body = JSONObject().put("from", "ring").put("type", type)
            .put("payload", JSONObject()).toString().toRequestBody(JSON)
        // The request is sent with sender "ring" and no X-Peer-Key header.
        exec(Request.Builder().url("$BASE/$code/signal").post(body).build())
    }

    fun leave(code: String, peer: String) {
        val body = JSONObject().put("peer", peer).toString().toRequestBody(JSON)
        val req = Request.Builder().url("$BASE/$code/leave")
            .keyed(code, peer).post(body).build()
        // Best‑effort — tell the group this peer left, but never throw on a network failure.
        try {
            client.newCall(req).execute().close()
        } catch (e: Exception) { }
        // The key is dropped even when the leave request failed, so later calls for this peer go
        // out unkeyed.
        keys.remove("$code|$peer")
    }

    private fun parseMembers(arr: JSONArray?): List<Member> =
        if (arr == null) emptyList() else (0 until arr.length()).map {
            // getJSONObject throws if an entry is not an object, failing the whole parse.
            val m = arr.getJSONObject(it)
            Member(m.optString("peer"), m.optString("name"))
        }

    private fun exec(req: Request): JSONObject {
        client.newCall(req).execute().use { r ->
            val body = try { JSONObject(r.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
            // Any non-2xx response throws, carrying only the HTTP code. Join, poll, admit and
            // signal all propagate this to the caller.
            if (!r.isSuccessful) throw RuntimeException("signal request failed: ${r.code}")
            return body
        }
    }
}
