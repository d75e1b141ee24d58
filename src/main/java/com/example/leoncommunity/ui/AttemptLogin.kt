/*
 * Runs the login call on the IO dispatcher, then calls onLoggedIn back on the caller's context.
 * Failures go into error instead, and busy is reset whatever happens.
 */
package com.example.leoncommunity.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.ApiException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attemptLogin(
    ctx: Context,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onLoggedIn: () -> Unit,
) {
    try {
        withContext(Dispatchers.IO) { loginRequest(ctx, email, password) }
        // Reached only when loginRequest returns without throwing, so any failure skips
        // onLoggedIn.
        onLoggedIn()
    } catch (e: ApiException) {
        // 422 is the server's answer to rejected credentials
        error.value = if (e.code == 422) "Wrong email or password." else e.message
    } catch (e: Exception) {
        error.value = "Couldn't reach the server."
    } finally {
        busy.value = false
    }
}
