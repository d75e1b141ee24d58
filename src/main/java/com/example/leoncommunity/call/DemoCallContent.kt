/*
 * Renders the incoming-call screen for a demo contact inside the app theme, with video and ringing
 * off. Both answer and decline only finish the passed activity, so no call is actually answered or
 * declined.
 */
package com.example.leoncommunity.call

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.example.leoncommunity.data.Contact
import com.example.leoncommunity.ui.IncomingCallScreen
import com.example.leoncommunity.ui.theme.LeonCommunityTheme
import com.example.leoncommunity.ui.theme.bg

/** Demo çağrı ekranı, gerçek çağrı hattına girmeden. */
@Composable
private fun DemoCallContent(
    demo: Contact,
    activity: IncomingCallActivity,
) {
    LeonCommunityTheme {
        Surface(color = bg) {
            IncomingCallScreen(
                contact = demo,
                video = false,
                onAnswer = activity::finish,
                onDecline = activity::finish,
                ring = false,
            )
        }
    }
}
