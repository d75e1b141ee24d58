/*
 * Logs in through Api.login with the trimmed email and the password exactly as typed.
 */
package com.example.leoncommunity.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.Api

internal suspend fun loginRequest(
    ctx: Context,
    email: MutableState<String>,
    password: MutableState<String>,
) = Api.login(ctx, email.value.trim(), password.value)
