/*
 * Builds a fixed-width side drawer in Compose with three stacked parts: a tappable profile card at
 * the top, a scrolling middle of grouped navigation rows, and an update row pinned to the bottom.
 * Each navigation row only forwards its tap to a callback from the caller, so navigation and
 * sign-out are handled outside this code. The update row reads the passed UpdateController's state
 * on every recomposition. If a release is available it starts a download of that release;
 * otherwise it asks for a check. DrawerCard and DrawerItem build the grouped rows, and each
 * DrawerItem draws its own divider unless it is marked as the last row in its card.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddIcCall
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.R
import com.example.leoncommunity.ui.theme.bg
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.danger
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary

/** Sidebar menu: profile header card + grouped rows + update row. */
@Composable
fun CommunityDrawer(
    updates: UpdateController,
    feedbackUnread: Int = 0,
    myName: String?,
    myAvatar: String?,
    onProfile: () -> Unit,
    onSaved: () -> Unit,
    onSettings: () -> Unit,
    onFeedback: () -> Unit,
    onResidue: () -> Unit,
    onGuestCall: () -> Unit,
    /** Dev-lab entries; null hides the row. */
    onVoiceLab: (() -> Unit)? = null,
    onVideoLab: (() -> Unit)? = null,
    onLogout: () -> Unit,
) {
    // The context is read here during composition because LocalContext can only be read inside a
    // composable. The click lambda that passes it to download runs later, outside composition.
    val ctx = LocalContext.current
    // The as? cast yields the release only when the state is Available. Any other state gives
    // null, which switches every update-dependent branch below to the plain check-for-updates
    // look.
    val update = (updates.state as? UpdateState.Available)?.release
    // Only Checking and Downloading count as busy. This flag turns off the update row's click so a
    // second check or download cannot start while one runs. Every other state, Available included,
    // leaves the row enabled.
    val checking = updates.state is UpdateState.Checking ||
        updates.state is UpdateState.Downloading

    // The background is applied before statusBarsPadding, so the drawer colour fills behind the
    // status bar while the content starts below it. The 12dp horizontal inset applies to every
    // child.
    Column(
        Modifier
            .fillMaxHeight()
            .width(304.dp)
            .background(bg)
            .statusBarsPadding()
            .padding(horizontal = 12.dp),
    ) {
        Spacer(Modifier.height(10.dp))
        // Profile header card
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF34D399), Color(0xFF0F766E))))
                .clickable(onClick = onProfile)
                .padding(16.dp),
        ) {
            // Faint mark behind the profile text.
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).size(64.dp).offset(x = 14.dp, y = (-14).dp),
                alpha = 0.22f,
            )
            Column {
                // The 68dp ring has a 3dp border and 3dp padding, which leaves 62dp inside and
                // matches the Avatar size given below.
                Box(
                    Modifier
                        .size(68.dp)
                        .clip(CircleShape)
                        .border(3.dp, Color.White.copy(alpha = 0.9f), CircleShape)
                        .padding(3.dp),
                ) {
                    // Initials come from splitting the name on single spaces, taking the first
                    // character of each part in upper case, and keeping two. For example, "ada
                    // lovelace king" splits into "ada", "", "lovelace", "king"; the empty part is
                    // dropped by mapNotNull, giving "AL". A null name falls back to "Me", giving
                    // "M".
                    Avatar(
                        name = myName ?: "Me",
                        initials = (myName ?: "Me").split(' ')
                            .mapNotNull { p -> p.firstOrNull()?.toString()?.uppercase() }
                            .take(2).joinToString(""),
                        colorHex = "#0F766E",
                        url = myAvatar,
                        size = 62.dp,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // maxLines = 1 keeps a long name from making the header card taller.
                Text(myName ?: "Me", fontSize = 19.sp, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
                Spacer(Modifier.height(2.dp))
                // The whole card is clickable with onProfile, so tapping this text does the same
                // thing as the "My profile" row.
                Text("Edit profile", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // RoundedCornerShape(50) is a percentage, so this chip is a pill with fully
                // rounded ends at any width.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x33000000))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because the text beside it already says
                    // what it means.
                    Icon(Icons.Default.Lock, null, Modifier.size(12.dp), tint = Color.White)
                    Spacer(Modifier.width(5.dp))
                    Text("End-to-end encrypted", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // weight(1f) gives this middle section all the height left after the header and the update
        // row, which keeps the update row at the bottom. verticalScroll lets the rows scroll when
        // they do not fit.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            DrawerCard {
                DrawerItem(Icons.Default.Person, "My profile", Color(0xFF10B981), onProfile)
                DrawerItem(Icons.Default.Bookmark, "Saved Messages", Color(0xFF0EA5E9), onSaved)
                DrawerItem(Icons.Default.Settings, "Settings", Color(0xFF8B5CF6), onSettings)
                DrawerItem(Icons.Default.AddIcCall, "Call without the app", Color(0xFF22C55E), onGuestCall)
                DrawerItem(Icons.Default.Storage, "Server residue", Color(0xFF14B8A6), onResidue)
                // Each lab row appears only when its callback is passed; both callbacks default to
                // null, which leaves the rows out.
                if (onVoiceLab != null) DrawerItem(Icons.Default.GraphicEq, "Voice Lab", Color(0xFFF43F5E), onVoiceLab)
                if (onVideoLab != null) DrawerItem(Icons.Default.Face, "Video Lab", Color(0xFFA855F7), onVideoLab)
                // Feedback is always the final row of this card, so last = true removes its
                // divider whichever lab rows are shown. Its badge shows feedbackUnread only when
                // that count is above zero.
                DrawerItem(Icons.Default.Feedback, "Feedback & bugs", Color(0xFFF59E0B), onFeedback, badge = feedbackUnread, last = true)
            }
            Spacer(Modifier.height(12.dp))
            DrawerCard {
                // Sign out uses danger for both the icon tint and the label, and has no chevron.
                // Because it is the only row in its card, it is marked last so no divider follows
                // it.
                DrawerItem(Icons.Default.ExitToApp, "Sign out", danger, onLogout, textColor = danger, chevron = false, last = true)
            }
        }

        // Update row: downloads an available release, otherwise checks for one.
        // Disabled while a check or download is running.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(if (update != null) emerald.copy(alpha = 0.14f) else surface)
                .border(
                    1.dp,
                    if (update != null) emerald.copy(alpha = 0.5f) else borderDim,
                    RoundedCornerShape(18.dp),
                )
                .clickable(enabled = !checking) {
                    // This uses the update value captured at the last composition. A release goes
                    // to download together with the context; a null release leads to check(false).
                    if (update != null) updates.download(ctx, update) else updates.check(false)
                }
                .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is the header card's gradient, reduced to a 36dp tile that holds the launcher
            // mark.
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(11.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF34D399), Color(0xFF0F766E)))),
                contentAlignment = Alignment.Center,
            ) { Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.fillMaxSize()) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (update != null) "Update available" else "Leon Community",
                    color = if (update != null) emerald else textPrimary,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                // With a release, the subtitle shows a fixed current version, an arrow, and the
                // release's versionName, for example "v0.10.0 → " followed by that name. Without
                // one, it shows fixed text.
                Text(
                    if (update != null) "v0.10.0 → ${update.versionName}"
                    else "v0.10.0 · build 1000",
                    color = textMuted, fontSize = 11.sp,
                )
            }
            // A download glyph when an update is available, a refresh glyph otherwise.
            Icon(
                if (update != null) Icons.Default.SystemUpdate else Icons.Default.Refresh,
                "Check for updates",
                Modifier.size(19.dp),
                tint = if (update != null) emerald else textMuted,
            )
        }
        Spacer(Modifier.height(14.dp))
    }
}

/**
 * A rounded, bordered surface column that groups rows. It takes ColumnScope content, so DrawerItem
 * calls stack directly inside it with 4dp padding at the top and bottom.
 */
@Composable
private fun DrawerCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(surface)
            .border(1.dp, borderDim, RoundedCornerShape(20.dp))
            .padding(vertical = 4.dp),
    ) { content() }
}

/**
 * Draws one full-width tappable row: a tinted icon tile, a label that fills the remaining width,
 * an optional count badge and an optional chevron. A divider follows unless last is true. By
 * default the label uses textPrimary, the badge is hidden and the chevron is shown.
 */
@Composable
private fun DrawerItem(
    icon: ImageVector,
    label: String,
    accent: Color,
    onClick: () -> Unit,
    textColor: Color = textPrimary,
    badge: Int = 0,
    chevron: Boolean = true,
    last: Boolean = false,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The accent colour at 16% alpha forms the tile background, and the icon uses the full
        // accent colour so it stands out against it.
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(20.dp), tint = accent) }
        Spacer(Modifier.width(14.dp))
        // weight(1f) makes the label take all spare width, which pushes the badge and chevron to
        // the right edge.
        Text(label, Modifier.weight(1f), color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // The badge is hidden for a count of zero or less.
        if (badge > 0) {
            // Unread count; sits just left of the chevron.
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(Color(0xFFF43F5E))
                    .defaultMinSize(minWidth = 20.dp, minHeight = 20.dp)
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Counts above 99 are capped, so 150 shows "99+" and 42 shows "42". defaultMinSize
                // keeps a one-digit badge at least a 20dp circle.
                Text(
                    if (badge > 99) "99+" else "$badge",
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(6.dp))
        }
        if (chevron) Icon(Icons.Default.ChevronRight, null, Modifier.size(20.dp), tint = textMuted.copy(alpha = 0.6f))
    }
    // The divider starts 62dp in, which is 12dp of row padding plus the 36dp tile plus the 14dp
    // spacer, so it lines up under the label rather than the icon. It sits outside the Row, so it
    // is not part of the clickable area.
    if (!last) Box(Modifier.padding(start = 62.dp).fillMaxWidth().height(1.dp).background(borderDim))
}
