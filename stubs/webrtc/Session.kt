/*
 * Stand-ins for WebRTC's plain value types the app uses around a peer connection (see
 * PeerConnection.kt): session descriptions, ICE candidates, constraints and stats reports.
 */
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    @JvmField val serverUrl = ""
    override fun toString() = "$sdpMid:$sdpMLineIndex:$sdp"
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints {
    class KeyValuePair(private val key: String, private val value: String) {
        fun getKey() = key
        fun getValue() = value
    }

    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
    @JvmField val optional: MutableList<KeyValuePair> = ArrayList()
}

/**
 * Empty in this stub; the real MediaStream carries an id and its audio and video track lists.
 */
class MediaStream

class RTCStats(private val timestampUs: Long, val type: String, val id: String, val members: Map<String, Any>) {
    fun getTimestampUs(): Double = timestampUs.toDouble()
    override fun toString() = "$type $id $members"
}

class RTCStatsReport(private val timestampUs: Long, val statsMap: Map<String, RTCStats>) {
    fun getTimestampUs(): Double = timestampUs.toDouble()
}

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
