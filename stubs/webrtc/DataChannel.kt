/*
 * Stand-in for WebRTC's data channel (see PeerConnection.kt): a channel opens once its
 * connection is linked to the far side and a channel with the same id waits there; what one side
 * sends arrives at the other's observer on the stand-in thread, in order.
 */
package org.webrtc

import java.nio.ByteBuffer

class DataChannel internal constructor(
    private val pc: PeerConnection, private val label: String, private val id: Int, internal val negotiated: Boolean,
) {
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    class Init {
        @JvmField var ordered = true
        @JvmField var negotiated = false
        @JvmField var id = -1
        @JvmField var protocol = ""
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    @Volatile private var state = State.CONNECTING
    @Volatile private var observer: Observer? = null
    /** The channel with the same id on the linked connection (guarded by Net.lock). */
    internal var far: DataChannel? = null

    fun registerObserver(observer: Observer) { this.observer = observer }
    fun unregisterObserver() { observer = null }
    fun label() = label
    fun id() = id
    fun state() = state
    fun bufferedAmount() = 0L

    internal fun open() { setState(State.OPEN) }

    private fun setState(s: State) {
        if (state == s) return
        state = s
        Net.post { observer?.onStateChange() }
    }

    fun send(buffer: Buffer): Boolean = synchronized(Net.lock) {
        val to = far
        if (state != State.OPEN || to == null) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        pc.bytesOut += bytes.size
        to.pcIn(bytes.size)
        Net.post { to.observer?.onMessage(Buffer(ByteBuffer.wrap(bytes), buffer.binary)) }
        true
    }

    private fun pcIn(n: Int) { pc.bytesIn += n }

    fun close() {
        synchronized(Net.lock) {
            if (state == State.CLOSED) return
            setState(State.CLOSED)
            far?.let { it.far = null; it.setState(State.CLOSED) }
            far = null
        }
    }

    fun dispose() = close()
}
