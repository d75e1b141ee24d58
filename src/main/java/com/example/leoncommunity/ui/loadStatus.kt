package com.example.leoncommunity.ui

import android.content.Context
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.e2e.E2e

// loads the profile first when our own id isn't known yet
suspend fun loadStatus(ctx: Context): E2e.Status {
    // Any id of zero or below counts as unknown, and the profile result is discarded.
    if (Api.myId(ctx) <= 0) Api.profile(ctx)
    return E2e.status(ctx)
}
