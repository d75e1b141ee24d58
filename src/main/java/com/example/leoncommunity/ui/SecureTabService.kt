package com.example.leoncommunity.ui

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import com.example.leoncommunity.ui.theme.LeonCommunityTheme

/**
 * The screenshot tab as a layer over the app's windows. FLAG_SECURE (SecureWindows) keeps the
 * system and other apps from capturing the app; the tab ([SecureShotButton]) captures a window
 * from the inside, so it lives in that window, above its content, and hides itself while the
 * picture is taken. Whether it shows is SecureShot's switch (Settings → Privacy; the tab's menu
 * can hide it too).
 */
object SecureTabService {
    fun isEnabled(ctx: Context): Boolean = SecureShot.enabled

    fun setEnabled(ctx: Context, on: Boolean) = SecureShot.set(ctx, on)

    /** Lays the tab over [activity]'s content for as long as the activity lives; while the app is
     *  locked it is not there (neither is a shot it shows). */
    fun attach(activity: Activity) {
        SecureShot.load(activity)
        activity.addContentView(
            ComposeView(activity).apply { setContent { LeonCommunityTheme { if (!AppLock.locked) SecureShotButton() } } },
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }
}
