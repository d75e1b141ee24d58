/*
 * Wraps app content in a Material 3 theme built from the active palette and keeps the system bars
 * in step with it. LeonCommunityTheme first writes the system dark flag into ThemeState, then
 * reads ThemeState.palette, maps its fields onto a colour scheme and recolours the status and
 * navigation bars after each successful composition. Because ThemeState holds Compose state, a
 * change of mode or system setting recomposes this function and repaints the app.
 */
package com.example.leoncommunity.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.core.view.WindowCompat

@Composable
fun LeonCommunityTheme(content: @Composable () -> Unit) {
    // Follow the system when in 'system' mode, track live changes.
    ThemeState.systemDark = isSystemInDarkTheme()
    // Read only after systemDark is set, so "system" mode resolves against the current device
    // setting in this same pass.
    val pal = ThemeState.palette

    // isDark picks the base scheme, so scheme slots not set here keep that scheme's dark or light
    // defaults.
    val colors = if (pal.isDark) darkColorScheme(
        primary = pal.accent, onPrimary = pal.onAccent,
        background = pal.bg, onBackground = pal.text,
        surface = pal.surface, onSurface = pal.text,
        surfaceVariant = pal.surfaceVariant, onSurfaceVariant = pal.muted,
        error = pal.danger, outline = pal.border
    ) else lightColorScheme(
        primary = pal.accent, onPrimary = pal.onAccent,
        background = pal.bg, onBackground = pal.text,
        surface = pal.surface, onSurface = pal.text,
        surfaceVariant = pal.surfaceVariant, onSurfaceVariant = pal.muted,
        error = pal.danger, outline = pal.border)

    // Make the system status/navigation bars match the theme.
    val view = LocalView.current
    // Layout previews run in edit mode with no Activity window to recolour.
    if (!view.isInEditMode) {
        SideEffect {
            // If the view's context is not itself an Activity, the cast yields null and the bars
            // are left unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            window.statusBarColor = pal.bg.toArgb()
            window.navigationBarColor = pal.bg.toArgb()
            val ctrl = WindowCompat.getInsetsController(window, view)
            // A light bar appearance draws dark icons, so with the light palette the icons stay
            // readable on the pale bg colour.
            ctrl.isAppearanceLightStatusBars = !pal.isDark
            ctrl.isAppearanceLightNavigationBars = !pal.isDark
        }
    }

    // Structural direction handles RTL; the typography takes its text direction
    // from the content so mixed-script text stays predictable.
    MaterialTheme(colorScheme = colors, typography = ContentDirectionTypography, content = content)
}

/**
 * Built once from the default Typography; all fifteen styles keep their sizes and weights and only
 * gain content-based direction.
 */
private val ContentDirectionTypography: Typography = Typography().let { typography ->
    typography.copy(
        displayLarge = typography.displayLarge.contentDirection(),
        displayMedium = typography.displayMedium.contentDirection(),
        displaySmall = typography.displaySmall.contentDirection(),
        headlineLarge = typography.headlineLarge.contentDirection(),
        headlineMedium = typography.headlineMedium.contentDirection(),
        headlineSmall = typography.headlineSmall.contentDirection(),
        titleLarge = typography.titleLarge.contentDirection(),
        titleMedium = typography.titleMedium.contentDirection(),
        titleSmall = typography.titleSmall.contentDirection(),
        bodyLarge = typography.bodyLarge.contentDirection(),
        bodyMedium = typography.bodyMedium.contentDirection(),
        bodySmall = typography.bodySmall.contentDirection(),
        labelLarge = typography.labelLarge.contentDirection(),
        labelMedium = typography.labelMedium.contentDirection(),
        labelSmall = typography.labelSmall.contentDirection())
}

/**
 * TextDirection.Content takes the direction from the text itself, so a line starting in a
 * right-to-left script lays out right to left even in a left-to-right layout.
 */
private fun TextStyle.contentDirection(): TextStyle =
    copy(textDirection = TextDirection.Content)
