package com.example.leoncommunity.ui

// Action that does nothing.
internal val noOpAction: () -> Unit = {}
