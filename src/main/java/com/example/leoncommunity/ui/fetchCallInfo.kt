package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.CallInfo
import com.example.leoncommunity.data.Contact

/** Starts a call with the contact through the API. */
private suspend fun fetchCallInfo(ctx: Context, contact: Contact, video: Boolean): CallInfo =
    Api.startCall(ctx, contact.id, video)
