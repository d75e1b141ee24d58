package com.example.leoncommunity.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.emeraldInk
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.surfaceVariantDark
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary

// The small design kit the screens share: top bar, section titles, card groups and their rows,
// icon tiles, avatars and controls. The tints are the drawer's.

/** The brand gradient of the logo tile (sign-in screen, drawer header). */
val brandGradient = Brush.linearGradient(listOf(Color(0xFF34D399), Color(0xFF0F766E)))

/** Accent tints for icon tiles and row icons. */
object Accent {
    val teal = Color(0xFF14B8A6)
    val green = Color(0xFF10B981)
    val blue = Color(0xFF0EA5E9)
    val violet = Color(0xFF8B5CF6)
    val amber = Color(0xFFF59E0B)
    val rose = Color(0xFFF43F5E)
}

/** The top bar: back, a title with an optional subtitle, and actions at the end. */
@Composable
fun TopBarCard(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.statusBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(22.dp)).background(surface)
            .border(1.dp, borderDim, RoundedCornerShape(22.dp))
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary) }
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        actions()
        Spacer(Modifier.width(4.dp))
    }
}

/** A small title above a card group. */
@Composable
fun SectionTitle(text: String) {
    Text(text.uppercase(), Modifier.padding(start = 26.dp, end = 26.dp, top = 18.dp, bottom = 8.dp),
        color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
}

/** A rounded surface card that groups rows. */
@Composable
fun CardGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(surface)
            .border(1.dp, borderDim, RoundedCornerShape(20.dp)).padding(vertical = 4.dp),
        content = content,
    )
}

/** A card with the brand gradient behind its content. */
@Composable
fun GradientCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(emerald.copy(alpha = 0.28f), Accent.teal.copy(alpha = 0.10f))))
            .border(1.dp, emerald.copy(alpha = 0.35f), RoundedCornerShape(22.dp)).padding(18.dp),
        content = content,
    )
}

/** A row of a card group: icon tile, title and subtitle, then a trailing control or a chevron.
 *  Without onClick the row is not clickable; last leaves out the divider under it. */
@Composable
fun ListRow(
    icon: ImageVector,
    tint: Color,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    chevron: Boolean = false,
    last: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TileIcon(icon, tint)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (subtitle != null) Text(subtitle, color = textMuted, fontSize = 12.sp, lineHeight = 16.sp)
        }
        if (trailing != null) { Spacer(Modifier.width(8.dp)); trailing() }
        if (chevron) ChevronRight()
    }
    if (!last) RowDivider()
}

/** A row with any leading content (an avatar), a title and subtitle, and trailing content. */
@Composable
fun DsRow(
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
    title: String,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (trailing != null) trailing()
    }
}

/** The inset divider between rows; 62dp lines it up under the row text. */
@Composable
private fun RowDivider() {
    Box(Modifier.padding(start = 62.dp).fillMaxWidth().height(1.dp).background(borderDim))
}

/** An icon on a tinted rounded tile. */
@Composable
fun TileIcon(icon: ImageVector, tint: Color, size: Dp = 36.dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(tint.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(size * 0.56f), tint = tint) }
}

/** A round avatar of the first letters of the first and last name. */
@Composable
fun InitialsAvatar(first: String?, last: String?, size: Dp) {
    val initials = listOfNotNull(first, last).mapNotNull { it.trim().firstOrNull()?.uppercaseChar() }.joinToString("")
    Box(
        Modifier.size(size).clip(CircleShape).background(Brush.linearGradient(listOf(emerald, Accent.teal))),
        contentAlignment = Alignment.Center,
    ) { Text(initials.ifEmpty { "?" }, color = emeraldInk, fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.Bold) }
}

@Composable
fun ChevronRight() {
    Icon(Icons.Default.ChevronRight, null, Modifier.size(20.dp), tint = textMuted.copy(alpha = 0.6f))
}

/** A round icon button on a soft background. */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    tint: Color = textPrimary,
    size: Dp = 40.dp,
) {
    Box(
        Modifier.size(size).clip(CircleShape).background(surfaceVariantDark).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, Modifier.size(size * 0.5f), tint = tint) }
}

/** The kit's switch, in the theme colour. */
@Composable
fun KitSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    Switch(
        checked = checked, onCheckedChange = onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = emeraldInk, checkedTrackColor = emerald,
            uncheckedThumbColor = textMuted, uncheckedTrackColor = surfaceVariantDark, uncheckedBorderColor = borderDim,
        ),
    )
}
