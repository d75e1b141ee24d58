/*
 * Renders the sign-in screen, which can also be switched into an access-request form and, after a
 * successful request, a confirmation card. The string `mode` chooses which of these is drawn.
 * Every input, plus busy, error and the confirmation text, lives in a remembered MutableState
 * holder. The submit button checks the fields locally, then launches attemptLogin or attemptJoin
 * in a coroutine. It passes them the holders themselves rather than their values, so results
 * written later by those functions recompose this screen. LeonField gives every input the same
 * outlined look and handles masking and keyboard type.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.R
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.surfaceVariantDark
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import kotlinx.coroutines.launch

/**
 * This composable never calls onLoggedIn itself; it only forwards it to attemptLogin with the
 * other arguments.
 */
@Composable
fun AuthScreen(onLoggedIn: () -> Unit) {
    // The context is read only so it can be passed to attemptLogin.
    val context = LocalContext.current
    // This scope is tied to the composition, so a login or join started here is cancelled if the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Each value is kept both as a holder and as a delegated var. The var is used for reads and
    // writes inside this function, while the holder is what gets passed to the suspend functions
    // so they can write back after awaiting.
    val modeState = remember { mutableStateOf("login") }; var mode by modeState // "login" | "join" | "sent"
    val nameState = remember { mutableStateOf("") }; var name by nameState
    val emailState = remember { mutableStateOf("") }; var email by emailState
    val passwordState = remember { mutableStateOf("") }; var password by passwordState
    // Used only by the join form and sent only through attemptJoin; the login path never reads it.
    val messageState = remember { mutableStateOf("") }; var message by messageState
    // Guards against double submission in two ways: the button is disabled while busy, and onClick
    // also returns early if busy is already set.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    // Null means no error line is drawn; any non-null string appears in red under the fields.
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val sentMessageState = remember { mutableStateOf("") }; var sentMessage by sentMessageState

    // The column scrolls, so the taller join form, with its extra name and multi-line message
    // fields, stays reachable on short screens.
    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(64.dp))
        Box(
            Modifier.size(92.dp).clip(RoundedCornerShape(28.dp)).background(brandGradient),
            contentAlignment = Alignment.Center
        ) {
            // The null description marks the logo as decorative, so accessibility services skip
            // it.
            Image(
                painter = painterResource(id = R.drawable.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.fillMaxSize()
            )
        }
        Spacer(Modifier.height(18.dp))
        Text("Leon Community", color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // Only "login" gets the sign-in subtitle; both "join" and "sent" show the access-request
        // line.
        Text(
            if (mode == "login") "Sign in to message people on Leon Hacker"
            else "Ask for access \u2014 an admin approves it",
            color = textMuted, fontSize = 13.sp
        )
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.clip(RoundedCornerShape(50)).background(emerald.copy(alpha = .14f))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Lock, null, tint = emerald, modifier = Modifier.size(13.dp))
            Spacer(Modifier.width(6.dp))
            Text("End-to-end encrypted messenger", color = emerald, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(28.dp))

        // The sent card replaces the form and both buttons. Going back to login does not reset any
        // field, so the email and password typed for the request are still filled in.
        if (mode == "sent") {
            Box(
                Modifier.fillMaxWidth().background(surfaceVariantDark, RoundedCornerShape(14.dp)).padding(20.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Request sent", color = emerald, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text(sentMessage, color = textPrimary, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }
            Spacer(Modifier.height(16.dp))
            TextButton(onClick = { mode = "login" }) { Text("Back to sign in") }
        } else {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(surface)
                    .border(1.dp, borderDim, RoundedCornerShape(22.dp)).padding(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The name field shows only in join mode; its value is kept across mode switches
                // but never used for login.
                if (mode == "join") {
                    LeonField("Your name", name) { name = it }
                    Spacer(Modifier.height(10.dp))
                }
                LeonField("Email", email, keyboardType = KeyboardType.Email) { email = it }
                Spacer(Modifier.height(10.dp))
                LeonField("Password", password, isPassword = true) { password = it }
                if (mode == "join") {
                    Spacer(Modifier.height(10.dp))
                    LeonField("Why do you want in? (optional)", message, minLines = 2) { message = it }
                }
                if (error != null) {
                    Spacer(Modifier.height(10.dp))
                    // The !! is needed because error is a delegated property, so the null check
                    // above does not smart-cast it.
                    Text(error!!, color = danger, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            }
            Spacer(Modifier.height(20.dp))
            // Flow on tap: ignore if busy, clear the old error, check the fields for the current
            // mode, then set busy before launching so a second tap is blocked at once.
            Button(
                onClick = {
                    if (busy) return@Button
                    error = null
                    if (mode == "login") {
                        // Login only rejects blank fields; it applies no length rule, so an
                        // existing short password can still be sent.
                        if (email.isBlank() || password.isBlank()) {
                            error = "Enter your email and password."
                            return@Button
                        }
                        busy = true
                        // attemptLogin signs in off the main thread, shows the server's refusal in error
                        // and clears busy in every case.
                        scope.launch { attemptLogin(context, emailState, passwordState, errorState, busyState, onLoggedIn) }
                    } else {
                        // Join needs at least 8 characters, counted as typed with no trimming. For
                        // example, "abc12345" (8) passes and "abc1234" (7) fails. The optional
                        // message is not checked.
                        if (name.isBlank() || email.isBlank() || password.length < 8) {
                            error = "Name, email, and a password of at least 8 characters."
                            return@Button
                        }
                        busy = true
                        // The server's answer becomes the "sent" text (attemptJoin sets it, then mode).
                        scope.launch { attemptJoin(nameState, emailState, passwordState, messageState, sentMessageState, modeState, errorState, busyState) }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = emerald, contentColor = emeraldInk)
            ) {
                // The spinner replaces the label while busy, so the button's size stays fixed at
                // 54dp high.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = emeraldInk, strokeWidth = 2.dp)
                } else {
                    Text(if (mode == "login") "Sign in" else "Request access", fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(14.dp))
            // Clearing error here stops a validation message from one form showing on the other.
            // The toggle goes from "login" to "join" and from "join" to "login"; it is never drawn
            // in "sent" mode.
            TextButton(onClick = {
                error = null
                mode = if (mode == "login") "join" else "login"
            }) {
                Text(
                    if (mode == "login") "No account yet? Request access"
                    else "Already have an account? Sign in",
                    color = textMuted, fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Shared outlined input: single-line unless minLines is above 1, and for passwords it masks the
 * text and forces the password keyboard.
 */
@Composable
private fun LeonField(
    label: String,
    value: String,
    isPassword: Boolean = false,
    minLines: Int = 1,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit
) {
    // With minLines = 2, as the request message uses, single is false, so the field wraps and
    // grows instead of scrolling sideways on one line.
    val single = minLines == 1
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = single,
        minLines = minLines,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else keyboardType
        ),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = emerald, unfocusedBorderColor = borderDim,
            focusedLabelColor = emerald, unfocusedLabelColor = textMuted,
            cursorColor = emerald
        )
    )
}
