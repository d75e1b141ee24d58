/*
 * Builds a one-line summary of a WebRTC candidate pair from a stats report, looking up each side's
 * candidate type through its candidate id.
 */
package com.example.leoncommunity.call

import org.webrtc.RTCStats

// Describes a candidate pair as "local->remote:state(requestsSent/responsesReceived)".
internal fun Map<String, RTCStats>.pairLine(pair: RTCStats): CharSequence {
    // If an id is absent from the report, the type prints as "null" instead of failing.
    val local = this[pair.members["localCandidateId"]]?.members?.get("candidateType")
    val remote = this[pair.members["remoteCandidateId"]]?.members?.get("candidateType")
    val state = pair.members["state"]
    return "$local->$remote:$state" +
        "(${pair.members["requestsSent"]}/${pair.members["responsesReceived"]})"
}
