package com.example.leoncommunity.call

/** Overall connection state, before (CONNECTING / RINGING) and during an active call; ENDED/FAILED after it's stopped. */
enum class CallStatus { CONNECTING, RINGING, CONNECTED, ENDED, FAILED }
