/*
 * Forwards the join form to Api.requestJoin, trimming name, email and message but passing the
 * password unchanged, so its outer spaces are kept.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Api

internal suspend fun joinRequest(
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String>,
) = Api.requestJoin(
    name = name.value.trim(),
    email = email.value.trim(),
    password = password.value,
    message = message.value.trim(),
)
