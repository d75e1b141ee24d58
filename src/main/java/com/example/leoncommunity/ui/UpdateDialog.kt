/*
 * Shows an app-update flow as one dialog driven by a controller's state, with each state drawn as
 * its own screen. Buttons call the controller's dismiss, download and install methods, passing the
 * current context. Whether the app may install packages is held in local Compose state and
 * re-checked each time the lifecycle resumes. Tapping "Allow & install" sets a pending flag and
 * opens the system permission screen; the next resume with permission granted clears the flag and
 * starts the install, so that order must hold.
 */
package com.example.leoncommunity.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.surfaceVariantDark
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import com.example.leoncommunity.update.Updater

/**
 * The coroutine scope is cancelled by Compose when this call leaves the composition and is handed
 * to the controller; keying remember on it means a new controller is built only if the scope
 * object changes.
 */
@Composable
fun rememberUpdateController(): UpdateController {
    val scope = rememberCoroutineScope()
    return remember(scope) { UpdateController(scope) }
}

/**
 * The full update flow as one dialog: Available (notes + actions) → Downloading →
 * Downloaded (Install). Handles the unknown-sources permission by re-checking on
 * resume and installing automatically once allowed.
 */
@Composable
fun UpdateDialog(controller: UpdateController) {
    val context = LocalContext.current
    // Reading state into a local val lets the when branches below smart-cast it and read release,
    // message or progress.
    val state = controller.state

    // Set once when first composed; after that it changes only in the resume observer, not on
    // every recomposition.
    var allowed by remember { mutableStateOf(Updater.canInstall(context)) }
    // Set only by the Downloaded screen's button when permission is missing, so a resume installs
    // only after the user asked for it.
    var installWhenAllowed by remember { mutableStateOf(false) }

    // Re-check the "install unknown apps" grant whenever the app resumes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is removed and re-added if the lifecycle owner
    // changes, and removed when this call leaves the composition.
    DisposableEffect(lifecycle) {
        // The observer writes through the remembered state delegates, so a changed grant
        // recomposes the dialog and switches the button label and hint text.
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) {
                allowed = Updater.canInstall(context)
                // The flag is cleared before install so a later resume, such as coming back from
                // the system installer, does not start a second install.
                if (allowed && installWhenAllowed) { installWhenAllowed = false; controller.install(context) }
            }
        }
        // An observer added to an already resumed lifecycle is brought up to its current state, so
        // it gets ON_RESUME at once and refreshes allowed.
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // Idle shows nothing; this return comes after the effect so the observer and the
    // pending-install flag stay in place while no dialog is shown.
    if (state is UpdateState.Idle) return

    // Back presses and outside taps are ignored while downloading; every other state lets them
    // dismiss through the controller.
    Dialog(onDismissRequest = { if (state !is UpdateState.Downloading) controller.dismiss() }) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(bg)
                .border(1.dp, borderDim, RoundedCornerShape(18.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            when (state) {
                is UpdateState.Checking -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = emerald, strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Text("Checking for updates…", color = textPrimary, fontSize = 14.sp)
                    }
                }

                is UpdateState.UpToDate -> {
                    Text("You're up to date", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Version 0.10.0 is the latest release.", color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                    Spacer(Modifier.height(14.dp))
                    // Dismissing goes through the controller, which owns the state that decides
                    // whether the dialog is shown.
                    TextButton(onClick = controller::dismiss, modifier = Modifier.align(Alignment.End)) { Text("OK", color = emerald) }
                }

                is UpdateState.Failed -> {
                    Text("Update failed", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The failure text comes from the state and is shown in the danger color under
                    // the heading.
                    Text(state.message, color = danger, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                    Spacer(Modifier.height(14.dp))
                    TextButton(onClick = controller::dismiss, modifier = Modifier.align(Alignment.End)) { Text("Close", color = textMuted) }
                }

                is UpdateState.Available -> {
                    val r = state.release
                    Text("Update available", color = emerald, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Text(r.title, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // A null, zero or negative size leaves the suffix empty; otherwise bytes are
                    // divided by 1024 twice with integer division, e.g. 5,500,000 → 5,371 → 5,
                    // shown as "  ·  5 MB".
                    val size = r.size?.takeIf { it > 0 }?.let { "  ·  ${it / 1024 / 1024} MB" } ?: ""
                    Text("0.10.0  →  ${r.versionName}   ·   ${r.abi}$size",
                        color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                    // Copied into a local so the null check smart-casts; missing notes drop both
                    // the spacer and the text block.
                    val notes = r.notes
                    if (notes != null) {
                        Spacer(Modifier.height(12.dp))
                        // Long notes are capped at 220 dp high and scroll inside the dialog
                        // instead of pushing the buttons off screen.
                        Box(Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
                            Text(notes, color = textPrimary.copy(alpha = 0.85f), fontSize = 12.sp, lineHeight = 18.sp)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        TextButton(onClick = controller::dismiss, modifier = Modifier.weight(1f)) { Text("Later", color = textMuted) }
                        // Passes the release shown on this screen, the one carried by the
                        // Available state.
                        Button(onClick = { controller.download(context, r) }, modifier = Modifier.weight(1f).height(44.dp),
                            shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = emerald, contentColor = emeraldInk)) {
                            Text("Download", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                is UpdateState.Downloading -> {
                    Text("Downloading ${state.release.versionName}", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(state.release.fileName + "  ·  " + state.release.abi, color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                    Spacer(Modifier.height(14.dp))
                    // A negative progress picks the indeterminate bar; otherwise the fraction
                    // drives the bar and the label, e.g. 0.427 → 42.7 → "42%".
                    if (state.progress >= 0f) {
                        LinearProgressIndicator(progress = state.progress, modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                            color = emerald, trackColor = surfaceVariantDark)
                        Text("${(state.progress * 100).toInt()}%", color = emerald, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                            color = emerald, trackColor = surfaceVariantDark)
                    }
                }

                is UpdateState.Downloaded -> {
                    Text("Ready to install", color = emerald, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Text("Version ${state.release.versionName}", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // The hint follows allowed, so it updates after the user returns from the
                    // permission screen.
                    Text(
                        if (allowed) "Downloaded and verified. Tap install — Android will ask you to confirm."
                        else "Downloaded and verified. Android needs your OK to install apps from here first.",
                        color = textMuted, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 6.dp),
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        TextButton(onClick = controller::dismiss, modifier = Modifier.weight(1f)) { Text("Later", color = textMuted) }
                        // With permission it installs at once; without it, it marks the install as
                        // pending and opens the grant screen, and the resume observer finishes the
                        // install once it is allowed.
                        Button(
                            onClick = {
                                if (allowed) controller.install(context)
                                else { installWhenAllowed = true; Updater.requestInstallPermission(context) }
                            },
                            modifier = Modifier.weight(1f).height(44.dp), shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = emerald, contentColor = emeraldInk),
                        ) { Text(if (allowed) "Install now" else "Allow & install", fontWeight = FontWeight.SemiBold) }
                    }
                }

                UpdateState.Idle -> Unit
            }
        }
    }
}
