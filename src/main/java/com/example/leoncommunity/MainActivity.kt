package com.example.leoncommunity

import androidx.activity.ComponentActivity

/**
 * Placeholder for the launcher activity, which the app-start work writes: here only so that the
 * voice playback notification (media/VoicePlaybackService) has the activity it opens.
 */
class MainActivity : ComponentActivity()
