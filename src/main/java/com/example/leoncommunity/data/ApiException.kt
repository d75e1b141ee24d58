package com.example.leoncommunity.data

/** An error reply from the backend: a code plus the server's message. Never treated as a
 *  network problem by [isNetwork], so [retryOnNetwork] does not retry it. */
class ApiException(val code: Int, message: String) : Exception(message)
