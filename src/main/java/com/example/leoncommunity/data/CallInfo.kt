package com.example.leoncommunity.data

/** A call code plus the ICE servers to dial with. */
data class CallInfo(val code: String, val ice: List<IceServer>)
