/*
 * Builds the settings page as one scrolling column of sections: linked devices, appearance, hacker
 * mode, privacy, connection and notifications. Most rows read their current value from shared
 * objects (ThemeState, Wallpapers, HackerFx, SecureTabService, AppLock, FaceFx) while composing,
 * and write back through those objects' setter calls on tap. The always-on row is the exception:
 * it keeps its own copy in remembered state. The wallpaper picker and the face disguise page are
 * drawn inline while a remembered flag is true, and their dismiss callbacks clear that flag.
 * ThemeCard draws a small preview chat in a given palette, and decryptAnimationEnabled reloads
 * HackerFx before reading its switch.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.example.leoncommunity.live.Push
import com.example.leoncommunity.media.FaceFx
import com.example.leoncommunity.ui.theme.Palette
import com.example.leoncommunity.ui.theme.ThemeState
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.darkHacker
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.lightHacker
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary

/**
 * Full-screen settings page. onBack is reached both from the top bar's back action and from the
 * system back press.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // While this screen is in composition, the system back press goes to onBack instead of the
    // default back handling.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(bg)) {
        TopBarCard(title = "Settings", onBack = onBack, subtitle = "Leon Community v0.10.0")

        // All sections share this one scroll state. rememberScrollState keeps the scroll position
        // across recompositions.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // ── phones & devices ───────────────────────────────────
            SectionTitle("Linked devices")
            DevicesSection()

            // ── appearance ─────────────────────────────────────────
            SectionTitle("Appearance")
            // the two theme cards, each drawn as a mini chat in that theme
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each card gets an equal share of the row width through weight(1f). Its mode
                // string ("dark" or "light") is passed unchanged to ThemeState.set when the card
                // is tapped.
                ThemeCard("dark", "Dark", darkHacker, Modifier.weight(1f))
                ThemeCard("light", "Light", lightHacker, Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            CardGroup {
                // From "system" the tap goes to "dark"; from any other mode it goes to "system".
                // Leaving system mode therefore always lands on dark, even if light was chosen
                // before. For example: "light" → tap → "system" → tap → "dark".
                ListRow(Icons.Filled.BrightnessAuto, Accent.violet,
                    "Follow the system", "Switch with your phone's dark mode",
                    onClick = {
                        ThemeState.set(ctx, if (ThemeState.mode == "system") "dark" else "system")
                    },
                    trailing = {
                        Box(
                            Modifier.size(42.dp, 24.dp).clip(CircleShape)
                                .background(if (ThemeState.mode == "system") emerald else surface),
                        ) {
                            // The 18dp knob sits inside the 42×24dp track with 3dp padding. It
                            // sits at the end while the mode is "system" and at the start
                            // otherwise, over an emerald or surface track.
                            Box(
                                Modifier.padding(3.dp).size(18.dp).align(
                                    if (ThemeState.mode == "system") Alignment.CenterEnd else Alignment.CenterStart,
                                ).clip(CircleShape).background(Color.White),
                            )
                        }
                    })
                // Whether the wallpaper picker is showing. It is set by tapping the row and
                // cleared only by the picker's onDismiss.
                var pickWallpaper by remember { mutableStateOf(false) }
                // load the saved wallpapers once per composition lifetime
                remember { Wallpapers.load(ctx) }
                // Id of the wallpaper used for all chats, read on every composition.
                val wp = Wallpapers.global()
                // The label comes from the preset style whose id matches. Any id that matches no
                // preset, null included, is labelled "Your photo".
                val wpName = Wallpapers.STYLES.firstOrNull { it.id == wp }?.name ?: "Your photo"
                ListRow(Icons.Filled.Wallpaper, Accent.teal,
                    "Chat wallpaper",
                    "$wpName · a chat can have its own (⋮ → Wallpaper)",
                    onClick = { pickWallpaper = true },
                    chevron = true,
                    trailing = {
                        Box(Modifier.clip(RoundedCornerShape(6.dp))
                            .background(surface).padding(horizontal = 8.dp, vertical = 4.dp)) {
                            // The same wpName is shown both in the subtitle and in this trailing
                            // chip.
                            Text(wpName, color = textPrimary, fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace)
                        }
                    })
                // Drawn inside this card group while the flag is true. Dismissing clears the flag,
                // which removes it on the next composition.
                if (pickWallpaper) WallpaperPicker(chatId = null, onDismiss = { pickWallpaper = false })
            }

            // ── hacker mode ────────────────────────────────────────
            SectionTitle("Hacker mode")
            CardGroup {
                // Flips HackerFx's switch from its stored value. The label below reads the same
                // switch.
                ListRow(Icons.Filled.Terminal, Accent.green,
                    "Decrypt animation",
                    "New messages decrypt themselves on screen — text resolves out of code, media behind a scan line.",
                    onClick = {
                        HackerFx.set(ctx, !decryptAnimationEnabled(ctx))
                    },
                    chevron = true,
                    trailing = {
                        Text(if (decryptAnimationEnabled(ctx)) "ON" else "OFF",
                            color = if (decryptAnimationEnabled(ctx)) emerald else textMuted,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace)
                    })
            }

            // ── privacy ──────────────────────────────────────────────
            SectionTitle("Privacy")
            CardGroup {
                // The switch state is read fresh from SecureTabService each time: once in the tap
                // handler to invert it, and twice more for the label and its colour.
                ListRow(Icons.Filled.CenterFocusStrong, Accent.teal,
                    "Screenshot tab",
                    "Other apps and the system can't capture or record this app. " +
                        "The camera tab on the right edge can: tap to capture " +
                        "(kept in the app, not the gallery — send or delete it), " +
                        "› tucks it into the edge, drag to move, hold to hide.",
                    onClick = {
                        SecureTabService.setEnabled(ctx, !SecureTabService.isEnabled(ctx))
                    },
                    trailing = {
                        Text(if (SecureTabService.isEnabled(ctx)) "ON" else "OFF",
                            color = if (SecureTabService.isEnabled(ctx)) emerald else textMuted,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace)
                    })
                // app lock — fingerprint / face
                val activity = ctx as? FragmentActivity
                // The tap needs a FragmentActivity. If ctx is not one, activity is null and the
                // tap does nothing. Any message AppLock.setEnabled reports through its callback is
                // shown as a toast on that activity.
                ListRow(Icons.Filled.Fingerprint, Accent.green,
                    "App lock",
                    "Open the app with your fingerprint or face (or the phone's screen lock).",
                    onClick = {
                        activity?.let { a ->
                            AppLock.setEnabled(a, !AppLock.enabled) { msg ->
                                a.showToast(msg)
                            }
                        }
                    },
                    trailing = {
                        Text(if (AppLock.enabled) "ON" else "OFF",
                            color = if (AppLock.enabled) emerald else textMuted,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace)
                    })
                // The delay row exists only while AppLock.enabled is true, so it appears and
                // disappears as the lock row toggles.
                if (AppLock.enabled) {
                    // The subtitle is the text AppLock.delayLabel returns for the current delayMs.
                    // The tap handler is whatever NextDelay(ctx) returns.
                    ListRow(Icons.Filled.Timer, Accent.teal,
                        "Lock when away",
                        AppLock.delayLabel(AppLock.delayMs),
                        onClick = NextDelay(ctx))
                }
                // With the Unit key, FaceFx.load runs once when this group enters composition, not
                // on later recompositions. Because the effect runs after composing, the first
                // frame can read FaceFx.enabled before the load has run.
                LaunchedEffect(Unit) {
                    // The row below reads the stored switch. (FaceFx.prefetchManifest(), which
                    // fetched the face manifest here, is not in FaceFx yet.)
                    FaceFx.load(ctx)
                }
                // Whether the face disguise page is showing. It is set by the row tap and cleared
                // by the page's onBack.
                var showFace by remember { mutableStateOf(false) }
                // Read on each composition; it chooses between the two subtitles below.
                val faceOn = FaceFx.enabled
                ListRow(Icons.Filled.Face, Accent.violet,
                    "Disguise my face (beta)",
                    if (faceOn) "On · round videos are sent with a made-up face"
                    else "Off · a made-up face in your round videos",
                    onClick = { showFace = true },
                    chevron = true)
                // Drawn inline like the wallpaper picker, for as long as showFace is true.
                if (showFace) FaceDisguisePage(onBack = { showFace = false })
            }

            // ── connection ─────────────────────────────────────────
            SectionTitle("Connection")
            // Push.alwaysOn is copied into state only once, when this is first remembered. The
            // row's label reads this copy, not Push, so it changes only when alwaysOn.value is
            // written.
            val alwaysOn = remember {
                mutableStateOf(Push.alwaysOn(ctx))
            }
            CardGroup {
                // AlwaysOnToggle is given both the context and the state holder the label reads
                // from.
                ListRow(Icons.Filled.Sync, Accent.teal,
                    "Always-on connection",
                    "Messages and calls normally arrive by push. Turn this on if they don't get through — the app stays connected and shows a small permanent notification.",
                    onClick = AlwaysOnToggle(ctx, alwaysOn),
                    chevron = true,
                    trailing = {
                        Text(if (alwaysOn.value) "ON" else "OFF",
                            color = if (alwaysOn.value) emerald else textMuted,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace)
                    })
            }

            // ── notifications ──────────────────────────────────────
            SectionTitle("Notifications")
            CardGroup {
                // Opens the system notification settings through the ctx helper.
                ListRow(Icons.Filled.Notifications, Accent.rose,
                    "Notification settings", "Sounds, pop-ups, lock screen",
                    onClick = { ctx.openNotificationSettings() })
                // UPSIDE_DOWN_CAKE is API 34. On older versions this row is not composed at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ListRow(Icons.Filled.PhoneInTalk, Accent.blue,
                        "Full-screen incoming calls", "Let calls ring over the lock screen",
                        onClick = { ctx.openFullScreenIntentSettings() })
                }
                // Only a false result from requestIgnoreBattery opens the settings page. A true
                // result ends the tap there.
                ListRow(Icons.Filled.BatteryChargingFull, Accent.amber,
                    "Battery", "Unrestricted keeps calls and messages arriving while closed",
                    onClick = {
                        // ask for the exemption, fall back to the settings page
                        if (!ctx.requestIgnoreBattery()) ctx.openBatteryOptimizationSettings()
                    },
                    chevron = true)
            }
            // Trailing space below the last card group, inside the scrolling column.
            Spacer(Modifier.height(30.dp))
        }
    }
}

/** A miniature chat in the theme's own colours; tapping it picks the theme. */
@Composable
private fun ThemeCard(mode: String, label: String, p: Palette, modifier: Modifier) {
    // Taken from the composition so the tap handler can pass it to ThemeState.set.
    val ctx = LocalContext.current
    // the card currently in use is the one that's picked
    val picked = ThemeState.mode == mode ||
        (ThemeState.mode == "system" && ThemeState.systemDark == p.isDark)
    // A card counts as picked when its mode matches, or when the mode is "system" and its
    // palette's isDark equals ThemeState.systemDark. For example, in system mode with systemDark
    // true, the card whose palette has isDark true is picked. A picked card gets a border in its
    // palette accent, and tapping any card sets that mode directly, which also leaves system mode.
    Column(
        modifier = modifier.clip(RoundedCornerShape(16.dp))
            .border(2.dp, if (picked) p.accent else borderDim, RoundedCornerShape(16.dp))
            .clickable { ThemeState.set(ctx, mode) },
    ) {
        // The preview area is painted in the palette's own background, independent of the app's
        // current theme.
        Column(Modifier.fillMaxWidth().background(p.bg).padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Three 7dp dots: two fixed colours followed by the palette accent.
                listOf(Color(0xFFEF4444), Color(0xFFF59E0B), p.accent).forEach {
                    Box(Modifier.padding(end = 4.dp).size(7.dp).clip(CircleShape).background(it))
                }
                Spacer(Modifier.width(4.dp))
                Text("~/leon", color = p.muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.height(8.dp))
            // The incoming bubble gets a 1dp border only when the palette is light (isDark false).
            // Dark palettes get no border.
            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(p.theirBubble).then(
                if (!p.isDark) Modifier.border(1.dp, p.border, RoundedCornerShape(10.dp))
                else Modifier,
            ).padding(horizontal = 8.dp, vertical = 5.dp)) {
                Text("whoami", color = p.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.height(5.dp))
            // align(Alignment.End) pushes the outgoing bubble to the right edge of the preview
            // column.
            Box(Modifier.align(Alignment.End).clip(RoundedCornerShape(10.dp))
                .background(p.mineBubble).padding(horizontal = 8.dp, vertical = 5.dp)) {
                Text("root ✓✓", color = p.mineText, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.height(6.dp))
            Text("$ _", color = p.accent, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        Row(
            Modifier.fillMaxWidth().background(surface).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A radio-style marker: the ring is emerald when picked and muted otherwise, and the
            // 9dp inner dot is drawn only when picked.
            Box(Modifier.size(18.dp).clip(CircleShape)
                .border(2.dp, if (picked) emerald else textMuted, CircleShape),
                contentAlignment = Alignment.Center) {
                if (picked) Box(Modifier.size(9.dp).clip(CircleShape).background(emerald))
            }
            Spacer(Modifier.width(8.dp))
            // The label is drawn in the app's current text colour, not the palette's.
            Text(label, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Whether new messages play the decrypt animation: HackerFx's stored switch. */
private fun decryptAnimationEnabled(ctx: Context): Boolean {
    // HackerFx is reloaded before every read, so each call returns the stored value. The
    // hacker-mode row calls this three times: once in its tap handler and twice in its trailing
    // label.
    HackerFx.load(ctx)
    return HackerFx.enabled
}
