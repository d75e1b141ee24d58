/*
 * Shows a full-screen incoming call over the lock screen and turns it into an answer or a decline.
 * It reads the shared IncomingCall.current state: with no call at creation the activity closes,
 * and the composed UI closes it if the call disappears before being handled. An answer can come
 * from the button, from the launch intent's extra, or from a later intent to the existing
 * instance, and the handled flag makes these act once. Answering dismisses the incoming call, gets
 * ICE servers, starts CallActivity and then finishes.
 */
package com.example.leoncommunity.call

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.lifecycleScope
import com.example.leoncommunity.data.Api
import com.example.leoncommunity.data.retryOnNetwork
import com.example.leoncommunity.live.IncomingCall
import com.example.leoncommunity.ui.IncomingCallScreen
import com.example.leoncommunity.ui.theme.LeonCommunityTheme
import com.example.leoncommunity.ui.theme.bg
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Tam ekran gelen arama. Telefon kilitliyken de görünür: Android 8.1+
 * `setShowWhenLocked`, eski sürümlerde pencere bayrakları.
 */
class IncomingCallActivity : ComponentActivity() {

    // "Cevapla" veya "Reddet" işlendi mi; işlenmeden arama kaybolursa ekran kapanır.
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 27 and later, activity methods replace the deprecated window flags, and
        // requestDismissKeyguard also asks the system to lift the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // With no pending call there is nothing to show, for example on a late launch after the
        // caller hung up.
        if (IncomingCall.current == null) {
            finish()
            return
        }

        // Runs before setContent and sets handled, so if current becomes null while the answer
        // coroutine runs, the effect below leaves closing to that coroutine.
        if (intent.getBooleanExtra(EXTRA_ANSWER, false)) answer()

        setContent {
            LeonCommunityTheme {
                Surface(color = bg) {
                    // Arama sonlandıysa ve işlenmediyse ekranı kapat.
                    val current = IncomingCall.current
                    // Keyed on current, so the effect reruns each time that value changes and
                    // closes the screen only when no answer or decline has claimed it.
                    LaunchedEffect(current) {
                        if (current == null && !handled) finish()
                    }
                    // null iken (LaunchedEffect finish ediyor) ekran çizilmesin.
                    if (current == null) return@Surface
                    IncomingCallScreen(
                        contact = current.contact,
                        video = current.video,
                        onAnswer = ::answer,
                        onDecline = {
                            handled = true
                            IncomingCall.decline(this)
                            finish()
                        },
                        ring = intent.getBooleanExtra(EXTRA_RING, false),
                    )
                }
            }
        }
    }

    // Pencere zaten açıkken cevapla isteği gelirse onu da karşıla.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // FLAG_ACTIVITY_SINGLE_TOP from intent() routes a repeat launch here instead of creating a
        // second screen.
        if (intent.getBooleanExtra(EXTRA_ANSWER, false)) answer()
    }

    private fun answer() {
        if (handled) return
        // The call may have ended between the button press and this check, so the screen simply
        // closes.
        val current = IncomingCall.current ?: run { finish(); return }
        handled = true
        IncomingCall.dismiss(this)
        lifecycleScope.launch {
            try {
                // ICE: önceden alınmış sonuç aynı çağrıya aitse onu kullan,
                // yoksa ağdan tekrar denemeli iste.
                val ice = run {
                    // prefetchedIce pairs a call code with its result and is used only when the
                    // code matches, so a prefetch left from another call is ignored.
                    val hot = IncomingCall.prefetchedIce
                        ?.takeIf { it.first == current.code }?.second
                    if (hot != null) hot else retryOnNetwork {
                        Api.iceServers(this@IncomingCallActivity)
                    }
                }
                CallActivity.start(
                    this@IncomingCallActivity, current.contact, current.video,
                    current.code, ice
                )
            } catch (e: Exception) {
                // Cancellation is rethrown so that destroying the activity is not reported as a
                // failed call.
                if (e is CancellationException) throw e
                // Hata olursa da ekran kapanır.
                Toast.makeText(applicationContext, "Couldn't start the call", Toast.LENGTH_LONG).show()
            }
            // Reached both after starting the call and after the failure toast.
            finish()
        }
    }

    companion object {
        // Açılırken aramayı hemen cevapla.
        const val EXTRA_ANSWER = "answer"
        // Zil bu ekrandan çalsın.
        const val EXTRA_RING = "ring"
        // Demo çağrı ekranı için.
        const val EXTRA_DEMO = "demo"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
         */
        fun intent(ctx: Context): Intent = Intent(ctx, IncomingCallActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
    }
}
