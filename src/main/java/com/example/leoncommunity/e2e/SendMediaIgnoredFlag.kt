package com.example.leoncommunity.e2e

/** Callback for sending media whose boolean result is ignored. */
internal val sendMediaIgnoredFlag: (Boolean) -> Unit = { }
