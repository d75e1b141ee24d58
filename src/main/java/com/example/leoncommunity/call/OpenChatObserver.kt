/*
 * Receives chat over a WebRTC data channel. When the channel opens, the engine flushes queued
 * messages, and each text frame is parsed as JSON with a type t and a payload p. A chat frame adds
 * a line to the state and bumps the unread count unless the chat is open. It then sends a
 * delivered receipt, followed by a seen receipt at once or by putting its id in engine.unseen for
 * later. A seen frame updates the status of our own line with that id.
 */
package com.example.leoncommunity.call

import org.json.JSONObject
import org.webrtc.DataChannel

private class OpenChatObserver(private val dc: DataChannel, private val engine: CallEngine) : DataChannel.Observer {
    override fun onStateChange() {
        // Send queued messages once the channel is open.
        if (dc.state() == DataChannel.State.OPEN) engine.flushChat()
    }
    override fun onBufferedAmountChange(previousAmount: Long) {}
    override fun onMessage(buffer: DataChannel.Buffer) {
        if (buffer.binary) return
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        // Bad JSON or a missing p object drops the frame without effect.
        val msg = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return
        val payload = msg.optJSONObject("p") ?: return
        val id = payload.optString("id")
        when (msg.optString("t")) {
            "chat" -> {
                val text = payload.optString("text").take(1000)
                if (text.isBlank()) return
                val from = payload.optString("name").ifBlank { "Guest" }
                val line = ChatLine(id, mine = false, name = from, text = text, at = System.currentTimeMillis())
                engine.setState {
                    it.copy(
                        chat = it.chat + line,
                        chatUnread = if (engine.chatOpen) 0 else it.chatUnread + 1,
                    )
                }
                // Tell the sender we have it; mark seen now if we're looking.
                engine.chatSend("seen", JSONObject().put("kind", "delivered").put("id", id))
                if (engine.chatOpen) {
                    engine.chatSend("seen", JSONObject().put("kind", "seen").put("id", id))
                } else {
                    synchronized(engine.unseen) { engine.unseen.add(id) }
                }
            }
            "seen" -> {
                val kind = payload.optString("kind")
                // Status never moves back from seen, so a late delivered receipt is ignored.
                engine.setState { it.copy(chat = it.chat.map { l ->
                    if (l.mine && l.id == id && l.status != "seen") l.copy(status = kind) else l
                }) }
            }
        }
    }
}
