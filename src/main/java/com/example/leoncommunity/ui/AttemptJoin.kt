/*
 * Sends a join request on the IO dispatcher and writes the outcome into Compose state. On success
 * the server's reply goes to sentMessage and mode becomes "sent"; otherwise error gets a message.
 */
package com.example.leoncommunity.ui

import androidx.compose.runtime.MutableState

import com.example.leoncommunity.data.ApiException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attemptJoin(
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String>,
    sentMessage: MutableState<String>,
    mode: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val sent = withContext(Dispatchers.IO) { joinRequest(name, email, password, message) }
        sentMessage.value = sent
        mode.value = "sent"
    } catch (e: ApiException) {
        error.value = e.message
    } catch (e: Exception) {
        error.value = "Couldn't reach the server."
    } finally {
        // Reset on every path, including failures, so the caller can set busy before calling and
        // rely on it clearing.
        busy.value = false
    }
}
