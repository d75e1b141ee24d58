package com.example.leoncommunity.call

import com.example.leoncommunity.data.Signal

/** Everything the call screen renders, as one snapshot. */
data class CallUiState(
    val status: CallStatus = CallStatus.CONNECTING,
    /** Still setting up: from start until connected, ended or failed. */
    val connecting: Boolean = false,
    val muted: Boolean = false,
    val cameraOn: Boolean = true,
    val remoteJoined: Boolean = false,
    val frontCamera: Boolean = true,

    /** Speakerphone on. */
    val speakerOn: Boolean = false,
    /** Available audio routes. */
    val routes: List<AudioRoute> = emptyList(),
    /** Currently selected audio route, `null` if unknown. */
    val currentRoute: String? = null,
    /** The local screen is being shared. */
    val sharingScreen: Boolean = false,

    val peerPresent: Boolean = false,
    /** The media link to the peer is up. */
    val peerConnected: Boolean = false,
    val peerRinging: Boolean = false,

    val connectedAt: Long? = null,

    val reconnecting: Boolean = false,

    /** Headset name, `null` if none. */
    val headset: String? = null,

    val declined: Boolean = false,
    /** Nobody answered before the ring timed out. */
    val notAnswered: Boolean = false,
    /** The host did not let this guest in. */
    val notAdmitted: Boolean = false,

    /** Setup checklist. */
    val steps: List<SetupStep> = SetupStep.initial(),

    val link: LinkInfo? = null,

    val guest: Boolean = false,
    /** Members who knock and are not in. */
    val knocks: List<Signal.Member> = emptyList(),

    val chat: List<ChatLine> = emptyList(),
    val chatUnread: Int = 0,
)
