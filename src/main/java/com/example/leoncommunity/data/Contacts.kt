package com.example.leoncommunity.data

import android.content.Context

import com.example.leoncommunity.e2e.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Kontaktliste. */
suspend fun contacts(ctx: Context, active: Boolean, network: Boolean): List<Contact> =
    withContext(Dispatchers.IO) { Chat.contacts(ctx, active, network) }
