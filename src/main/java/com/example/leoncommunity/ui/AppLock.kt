package com.example.leoncommunity.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary

/**
 * Lock screen shown while the app is locked; unlocking goes through the
 * fingerprint / face / device lock prompt.
 */
@Composable
fun LockScreen() {
    val context = LocalContext.current
    // The cast checks the context object itself and does not unwrap a ContextWrapper. Any other
    // host gives null, and then the prompt, BACK and Unlock all do nothing.
    val activity = context as? FragmentActivity

    // Present the system prompt as soon as the lock screen appears.
    LaunchedEffect(Unit) { activity?.let { AppLock.unlock(it) } }

    // The prompt must be dismissed via its own Cancel/Use-password, never via
    // BACK: BACK only sends the task to the background. Stray pointer events
    // are swallowed below so nothing reaches the app behind this layer.
    BackHandler { activity?.moveTaskToBack(true) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            // Consume every pointer event so a tap can never reach the app UI.
            .pointerInput(Unit) {
                // This handler never exits on its own. It is cancelled when the screen leaves
                // composition, and the Unit key means it is never restarted on recomposition.
                awaitPointerEventScope {
                    while (true) {
                        // Every change is consumed, not only taps, so scrolls and long presses are
                        // swallowed too.
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            }
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(CircleShape)
                .background(emerald.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null because the heading below already says the app is
            // locked.
            Icon(Icons.Filled.Lock, null, modifier = Modifier.size(38.dp), tint = emerald)
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "Leon Community is locked",
            color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Unlock with your fingerprint, face or screen lock.",
            color = textMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
        // The larger gap sets the Unlock button apart from the explanatory text.
        Spacer(Modifier.height(28.dp))
        // Lets the user re-open the prompt after it was dismissed.
        Button(
            onClick = { activity?.let { AppLock.unlock(it) } },
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = emerald)
        ) { Text("Unlock", fontWeight = FontWeight.Bold) }
    }
}
