package com.example.leoncommunity.data

/** A STUN/TURN server for WebRTC, as the backend hands it out. */
data class IceServer(val urls: List<String>, val username: String?, val credential: String?)
