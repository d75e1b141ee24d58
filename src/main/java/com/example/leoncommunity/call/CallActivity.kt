package com.example.leoncommunity.call

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.leoncommunity.SecureWindows
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.data.IceServer
import com.example.leoncommunity.ui.CallScreen
import com.example.leoncommunity.ui.theme.LeonCommunityTheme

/** Hosts one call (1:1 or a guest-link room) on its own screen. */
class CallActivity : ComponentActivity() {
    /** What [start] hands to the activity; a Contact does not travel in an Intent. */
    private class Args(
        val contact: Contact, val video: Boolean, val code: String, val ice: List<IceServer>,
        val hostKey: String?, val url: String?,
    )

    companion object {
        /** True while a call screen exists, so pollers don't ring over it. */
        @Volatile var isActive = false
            private set
        @Volatile private var pending: Args? = null

        fun start(ctx: Context, contact: Contact, video: Boolean, code: String, ice: List<IceServer>) =
            start(ctx, contact, video, code, ice, null, null)

        fun start(
            ctx: Context, contact: Contact, video: Boolean, code: String, ice: List<IceServer>,
            hostKey: String?, url: String?,
        ) {
            pending = Args(contact, video, code, ice, hostKey, url)
            ctx.startActivity(Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private var args: Args? = null
    /** The call shrunk into the picture-in-picture window; CallScreen hides its chrome then. */
    private var inPip by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SecureWindows.track(this)
        args = pending.also { pending = null }
        val a = args ?: run { finish(); return }
        isActive = true
        // Back shrinks the call into a PiP window where the device offers one; otherwise it ends.
        val pip = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        setContent {
            LeonCommunityTheme {
                CallScreen(
                    a.contact, a.video, a.code, a.ice,
                    onEnd = ::finish,
                    inPip = inPip, onRequestPip = if (pip) ::enterPip else null,
                    hostKey = a.hostKey, guestUrl = a.url,
                )
            }
        }
    }

    private fun enterPip() {
        // Portrait window for video, a small square for a voice call.
        val ratio = if (args?.video == true) Rational(9, 16) else Rational(1, 1)
        enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(ratio).build())
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
    }

    override fun onDestroy() {
        SecureWindows.untrack(this)
        if (args != null) isActive = false
        super.onDestroy()
    }
}
