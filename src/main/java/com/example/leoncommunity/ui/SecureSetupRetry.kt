/*
 * Drives the encryption setup screen after sign-in from one integer counter. Each time attempt
 * changes, the LaunchedEffect reloads the status off the main thread. It then either hands off
 * through onReady, or finishes a first-phone setup and bumps the counter again, or stores the
 * status, link code and approvable device for display. The Column picks one screen by precedence:
 * an error, the link prompt, the waiting view or a spinner. Check again, Register again, Try again
 * and a confirmed reset all bump attempt, so the same check decides what shows next.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.e2e.E2e
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the setup call on the IO dispatcher and ignores any exception it throws, so the recheck
 * that follows shows the resulting state rather than this call's error.
 */
private suspend fun retryAttempt(ctx: android.content.Context, attempt: androidx.compose.runtime.MutableState<Int>) {
    try {
        withContext(Dispatchers.IO) { E2e.setup(ctx, false, false) }
    } catch (_: Exception) {}
    // The attempt is counted whether or not setup succeeded.
    attempt.value += 1
}

/**
 * The end-to-end encryption step after sign-in. The first phone of an account sets itself up as
 * the primary device (setupAccount). On an account that already has a key, this phone registers as
 * a new device (linkWithRetry) and waits until the account's primary phone approves it, showing its
 * link code and asking that phone with a link request (linkRequestClick); "Register again" redoes
 * that registration (retryAttempt). "Reset encryption" starts this phone over as the account's
 * primary device once confirmed (resetConfirmedAction). [onReady] once the device is approved.
 */
@Composable
fun SecureSetup(onReady: () -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every bump runs the check below again.
    val attempt = remember { mutableStateOf(0) }
    // Stays null until a check gets past its network calls, which keeps the spinner branch showing
    // on first entry.
    var status by remember { mutableStateOf<E2e.Status?>(null) }
    // The link code shown while pending; the screen shows an ellipsis in its place while it is
    // null.
    var code by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Disables Link this phone and Register again while the work started from them runs, so a
    // second tap can't start it twice.
    var busy by remember { mutableStateOf(false) }
    // The approved phone (the account's first) this one can ask for approval, until it is asked.
    val request = remember { mutableStateOf<E2e.MyDevice?>(null) }
    // True while the reset confirmation dialog is open; set by either Reset encryption button and
    // cleared by both dialog handlers.
    val confirmReset = remember { mutableStateOf(false) }

    // Keyed on the counter, so each bump cancels any check still running and starts a fresh one.
    LaunchedEffect(attempt.value) {
        // Clears the previous failure so the error screen gives way when a retry starts; status
        // keeps its old value until this run sets it.
        error = null
        try {
            val s = withContext(Dispatchers.IO) { loadStatus(ctx) }
            when {
                // Returns before status is set, so the spinner stays up while the caller moves on.
                s == E2e.Status.READY -> { onReady(); return@LaunchedEffect }
                // A new account's first phone becomes its primary device.
                s == E2e.Status.NEEDS_SETUP && !withContext(Dispatchers.IO) { checkHasKey(ctx) } -> {
                    withContext(Dispatchers.IO) { setupAccount(ctx) }
                    // Rechecks after first-phone setup instead of trusting it, so the next run's
                    // status decides the screen; the return skips storing NEEDS_SETUP, which would
                    // flash the link prompt.
                    attempt.value += 1
                    return@LaunchedEffect
                }
                s == E2e.Status.PENDING -> {
                    code = withContext(Dispatchers.IO) { fetchLinkCode(ctx) }
                    // Takes the first approved device from the list; if none is approved, request
                    // stays null and the Send link request button is not shown.
                    request.value = withContext(Dispatchers.IO) { E2e.myDevices(ctx) }.firstOrNull { it.approved }
                }
            }
            // Set only after the pending fetches succeed, so the waiting screen never appears
            // without its code and device lookup done. Any other status, such as NEEDS_SETUP on an
            // account with a key, is stored as is.
            status = s
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so that a restart from a new attempt value, or leaving the screen, is not
            // caught below and shown as a setup error.
            throw e
        } catch (e: Exception) {
            // Any failure in loading, setup or fetching lands here and switches to the error
            // screen, which has its own Try again.
            error = e.message ?: "Couldn't reach the server."
        }
    }

    Column(
        Modifier.fillMaxSize().background(bg).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        TileIcon(Icons.Filled.Lock, Accent.green, size = 64.dp)
        Spacer(Modifier.height(18.dp))
        // Copied to a local so the branch below can pass it to Text as a non-null String.
        val err = error
        // An error outranks any stored status, and null or any other status, such as READY, falls
        // through to the spinner.
        when {
            err != null -> {
                Text("Encryption setup failed", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text(err, color = danger, fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(18.dp))
                Button(onClick = { attempt.value += 1 }) { Text("Try again") }
            }
            status == E2e.Status.NEEDS_SETUP -> {
                Text("Link this phone", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text("Your account already has end-to-end encryption keys on another phone. " +
                    "This phone gets its own keys once that phone approves it.",
                    color = textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(18.dp))
                Button(onClick = { busy = true; scope.launch { linkWithRetry(ctx, attempt); busy = false } }, enabled = !busy) {
                    Text("Link this phone")
                }
                TextButton(onClick = { confirmReset.value = true }) { Text("Reset encryption", color = textMuted) }
            }
            status == E2e.Status.PENDING -> {
                Text("Waiting for approval", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text("On your other phone, open Settings → Linked devices and approve this code:",
                    color = textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Text(code ?: "…", color = emerald, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(18.dp))
                request.value?.let { d -> Button(onClick = linkRequestClick(scope, request, ctx, d)) { Text("Send link request") } }
                // Just reruns the status check, for when the other phone has approved this one.
                Button(onClick = { attempt.value += 1 }) { Text("Check again") }
                TextButton(onClick = { busy = true; scope.launch { retryAttempt(ctx, attempt); busy = false } }, enabled = !busy) {
                    Text("Register again", color = textMuted)
                }
                TextButton(onClick = { confirmReset.value = true }) { Text("Reset encryption", color = textMuted) }
            }
            else -> {
                CircularProgressIndicator(color = emerald)
                Spacer(Modifier.height(14.dp))
                Text("Setting up end-to-end encryption…", color = textMuted, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
        TextButton(onClick = onLogout) { Text("Sign out", color = textMuted) }
    }
    // The dialog closes on outside tap, on Cancel, and first thing on Reset, so it never stays
    // open while the reset runs.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = cancelResetAction(confirmReset),
            title = { Text("Reset encryption?") },
            text = { Text("This phone becomes your account's primary device with new keys. Your other phones are unlinked.") },
            confirmButton = { TextButton(onClick = resetConfirmedAction(scope, confirmReset, ctx, attempt)) { Text("Reset") } },
            dismissButton = { TextButton(onClick = cancelResetAction(confirmReset)) { Text("Cancel") } },
            containerColor = surface,
        )
    }
}
