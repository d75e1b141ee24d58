package com.example.leoncommunity.ui

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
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

/**
 * The app lock: when it is on, the app opens locked (MainActivity shows [LockScreen]) and locks
 * again once it has been in the background for longer than the chosen delay. Unlocking goes
 * through the system's biometric prompt, which also takes the phone's screen lock. The switch and
 * the delay are kept in leon_community_ui.
 */
object AppLock {
    private const val PREFS = "leon_community_ui"

    /** The delays offered in Settings, with their labels, in the order a tap steps through them. */
    val DELAY_OPTIONS: List<Pair<Long, String>> = listOf(
        0L to "Immediately",
        60_000L to "After 1 minute",
        5 * 60_000L to "After 5 minutes",
        30 * 60_000L to "After 30 minutes",
    )
    val DELAYS: List<Long> = DELAY_OPTIONS.map { it.first }

    var enabled by mutableStateOf(false); private set
    var delayMs by mutableLongStateOf(0L); private set
    /** True while the lock screen must cover the app. */
    var locked by mutableStateOf(false); private set

    /** When the app last went to the background (elapsed realtime), 0 while it is on screen. */
    private var leftAt = 0L
    /** The prompt is up: the app leaving the screen for it (the screen-lock page) is no leaving. */
    private var prompting = false

    /** Reads the switch and the delay; a start of the app with the lock on starts locked. */
    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        enabled = p.getBoolean("app_lock", false)
        delayMs = p.getLong("app_lock_delay", 0L)
        locked = enabled
        leftAt = 0L
    }

    fun delayLabel(ms: Long): String =
        DELAY_OPTIONS.firstOrNull { it.first == ms }?.second ?: "After ${ms / 1000} s"

    /**
     * Turns the lock on or off. It goes on only where the phone can check who holds it (an
     * enrolled fingerprint or face, or a screen lock); otherwise [onMessage] says why not.
     */
    fun setEnabled(activity: FragmentActivity, on: Boolean, onMessage: (String) -> Unit) {
        if (on && BiometricManager.from(activity).canAuthenticate(BIOMETRIC_WEAK or DEVICE_CREDENTIAL) !=
            BiometricManager.BIOMETRIC_SUCCESS
        ) {
            onMessage("Set up a fingerprint, face or screen lock on this phone first.")
            return
        }
        enabled = on
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("app_lock", on).apply()
        onMessage(if (on) "App lock is on" else "App lock is off")
    }

    fun setDelay(ctx: Context, ms: Long) {
        delayMs = ms
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("app_lock_delay", ms).apply()
    }

    /** The app left the screen. */
    fun onBackground() {
        if (!prompting) leftAt = SystemClock.elapsedRealtime()
    }

    /** The app is back on screen: locked when it was away for longer than the delay. */
    fun onForeground() {
        if (enabled && leftAt > 0 && SystemClock.elapsedRealtime() - leftAt >= delayMs) locked = true
        leftAt = 0L
    }

    /** Shows the system prompt; a recognised finger, face or screen lock unlocks the app. */
    fun unlock(activity: FragmentActivity) {
        if (prompting) return
        prompting = true
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    prompting = false
                    locked = false
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Cancelled or failed for good: the lock screen stays, its button asks again.
                    prompting = false
                }
            })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock Leon Community")
                .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
                .build(),
        )
    }
}

/** A short message at the bottom of the screen. */
internal fun Context.showToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
