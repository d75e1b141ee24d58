package com.example.leoncommunity.live

import android.content.Context
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.e2e.Chat
import com.example.leoncommunity.e2e.refreshPeopleAfterLoad
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The realtime channel. [Api.realtime] names the socket (a Pusher-protocol server) and this user's
 * private channel, [Api.broadcastAuth] signs the subscription; then the server pushes what the app
 * acts on: a new envelope for me (fetched and notified at once through [LivePoller]), a peer's
 * typing ([Typing.onRemote]) and someone's presence (their profile is refreshed). The connection
 * is kept while the app is on screen and while [LiveService] runs; it reconnects with a growing
 * pause. [events] also passes on the changes made on this device, so open screens reload without
 * waiting for a poll.
 */
object LiveSocket {
    /** Sent with [events] when people's profiles were refreshed rather than one chat. */
    const val PEOPLE = 0L

    private const val RETRY_MIN_MS = 2_000L
    private const val RETRY_MAX_MS = 60_000L

    // tryEmit never suspends: with the buffer full the oldest nudge is dropped, a newer one follows.
    private val nudges = MutableSharedFlow<Long>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** The peer whose chat changed here, or [PEOPLE]. */
    val events = nudges.asSharedFlow()

    /** A message to [peer] left this device: its chat and the chat list are stale. */
    fun local(peer: Long) { nudges.tryEmit(peer) }

    /** Profiles were just refreshed: whatever shows people is stale. */
    fun kickPeople() { nudges.tryEmit(PEOPLE) }

    // The connection is started, stopped and its events handled on the main thread, one after
    // another, like the screens that read what they change.
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var owner: Context? = null
    private var loop: Job? = null
    private var socket: WebSocket? = null

    /** Keeps the connection up for the signed-in user; does nothing while signed out. */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        if (loop?.isActive == true && owner === app) return
        if (!Api.isLoggedIn(app)) return
        stop()
        owner = app
        loop = main.launch { connect(app) }
    }

    /** Closes the connection until the next [start]. */
    fun stop() {
        loop?.cancel()
        loop = null
        socket?.cancel()
        socket = null
    }

    private suspend fun connect(ctx: Context) {
        val client = Api.client.newBuilder().pingInterval(30, TimeUnit.SECONDS).build()
        var wait = RETRY_MIN_MS
        // Signing out ends the loop.
        while (Api.isLoggedIn(ctx)) {
            val rt = try {
                withContext(Dispatchers.IO) { Api.realtime(ctx) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // Its events are handled in this scope, so none outlives the connection.
            if (rt != null) coroutineScope {
                val listener = Listener(ctx, rt.second, this)
                val ws = client.newWebSocket(Request.Builder().url(rt.first).build(), listener)
                socket = ws
                try {
                    listener.closed.await()
                } finally {
                    ws.cancel()
                    if (socket === ws) socket = null
                }
                // A connection that got as far as the channel starts the pauses over.
                if (listener.subscribed) wait = RETRY_MIN_MS
            }
            delay(wait)
            wait = (wait * 2).coerceAtMost(RETRY_MAX_MS)
        }
    }

    private class Listener(val ctx: Context, val channel: String, val scope: CoroutineScope) : WebSocketListener() {
        val closed = CompletableDeferred<Unit>()
        @Volatile var subscribed = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = try { JSONObject(text) } catch (_: Exception) { return }
            // Pusher sends an event's data as a JSON string.
            val data = try { JSONObject(m.optString("data", "{}")) } catch (_: Exception) { JSONObject() }
            when (val event = m.optString("event")) {
                "pusher:connection_established" -> scope.launch {
                    try {
                        val auth = withContext(Dispatchers.IO) { Api.broadcastAuth(ctx, data.getString("socket_id"), channel) }
                        webSocket.send(JSONObject().put("event", "pusher:subscribe")
                            .put("data", JSONObject().put("auth", auth).put("channel", channel)).toString())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        webSocket.close(1000, null)
                    }
                }
                "pusher:ping" -> webSocket.send(JSONObject().put("event", "pusher:pong").put("data", JSONObject()).toString())
                "pusher:error" -> webSocket.close(1000, null)
                // Subscribed: fetch what came while there was no connection.
                "pusher_internal:subscription_succeeded" -> {
                    subscribed = true
                    scope.launch { handle(ctx, "envelope", data) }
                }
                else -> if (m.optString("channel") == channel) scope.launch { handle(ctx, event, data) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed.complete(Unit)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { closed.complete(Unit) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closed.complete(Unit) }
    }

    private suspend fun handle(ctx: Context, event: String, data: JSONObject) {
        try {
            when (event) {
                // Something waits in this device's inbox: drain it now, then the poller notifies
                // (or rings), and open screens of that chat reload.
                "envelope" -> {
                    withContext(Dispatchers.IO) {
                        Chat.sync(ctx, force = true)
                        LivePoller.tick(ctx, source = "socket")
                    }
                    val from = data.optLong("from")
                    if (from > 0) local(if (from == Api.myId(ctx)) data.optLong("to") else from)
                }
                "typing" -> Typing.onRemote(data.optLong("from"), data.optString("a"))
                "presence" -> withContext(Dispatchers.IO) {
                    refreshPeopleAfterLoad(ctx, listOf(data.optLong("user")), Api.myId(ctx), active = true)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A missed event is caught up by the next one or the next poll.
        }
    }
}
