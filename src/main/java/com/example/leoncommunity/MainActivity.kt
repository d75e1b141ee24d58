package com.example.leoncommunity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.example.leoncommunity.live.AppState
import com.example.leoncommunity.live.LiveSocket
import com.example.leoncommunity.live.Push
import com.example.leoncommunity.media.TouchTrails
import com.example.leoncommunity.ui.FloatingVideoPip
import com.example.leoncommunity.ui.VideoPipFullWindow
import com.example.leoncommunity.ui.AppLock
import com.example.leoncommunity.ui.LockScreen
import com.example.leoncommunity.ui.SecureTabService
import com.example.leoncommunity.ui.ShareInbox
import com.example.leoncommunity.ui.theme.LeonCommunityTheme
import com.example.leoncommunity.ui.theme.ThemeState

/**
 * The launcher activity and host of the whole app (LeonApp). It takes what other apps share
 * (ShareInbox) and the chat a notification or the player opens (open_contact_id,
 * open_message_id), keeps the window secure (SecureWindows) and tells the pollers whether the app
 * is on screen (AppState). With the app lock on, [LockScreen] covers it; the screenshot tab
 * (SecureTabService) lies over it. A FragmentActivity: the lock's biometric prompt needs one.
 */
class MainActivity : FragmentActivity() {
    companion object {
        /** A chat to open as soon as the chats list has it; set from intents (PendingOpenSetter). */
        var pendingOpenContactId by mutableStateOf<Long?>(null)
        /** The message to jump to in that chat, if any. */
        var pendingOpenMessageId: Long? = null
        /** True while the activity is in picture-in-picture. */
        var inPip by mutableStateOf(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeState.load(this)
        SecureWindows.track(this)
        TouchTrails.watch(this)
        AppLock.load(this)
        read(intent)
        setContent {
            LeonCommunityTheme {
                // In the system's picture-in-picture only the floating video shows.
                if (inPip) VideoPipFullWindow() else { LeonApp(); FloatingVideoPip() }
                if (AppLock.locked) LockScreen()
            }
        }
        SecureTabService.attach(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        read(intent)
    }

    private fun read(intent: Intent?) {
        ShareInbox.read(intent)
        val id = intent?.getLongExtra("open_contact_id", 0L) ?: 0L
        if (id > 0) {
            pendingOpenMessageId = intent?.getLongExtra("open_message_id", 0L)?.takeIf { it > 0 }
            PendingOpenSetter(id)
        }
    }

    override fun onStart() {
        super.onStart()
        AppState.visible = true
        AppLock.onForeground()
        LiveSocket.start(this)
    }

    override fun onStop() {
        AppState.visible = false
        AppLock.onBackground()
        // The always-on service keeps the connection in the background; otherwise push does.
        if (!Push.alwaysOn(this)) LiveSocket.stop()
        super.onStop()
    }

    override fun onDestroy() {
        SecureWindows.untrack(this)
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
    }
}
