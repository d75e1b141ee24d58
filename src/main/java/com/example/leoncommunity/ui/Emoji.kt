/*
 * Emoji picking, message reaction display and an emoji-only check for text, built as Compose
 * functions over a fixed emoji catalogue. EmojiPanel shows category tabs over a grid and passes
 * each tapped emoji to its caller. ReactionBar and ReactionChips draw reactions and report taps
 * through callbacks without holding reaction state themselves. The caption helpers share one
 * CaptionState: its panel flag decides whether the emoji panel or the soft keyboard is showing,
 * and picked emoji go to its insert method.
 */
package com.example.leoncommunity.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.data.Reaction
import com.example.leoncommunity.ui.theme.borderDim
import com.example.leoncommunity.ui.theme.emerald
import com.example.leoncommunity.ui.theme.mineText
import com.example.leoncommunity.ui.theme.surface
import com.example.leoncommunity.ui.theme.surfaceVariantDark
import com.example.leoncommunity.ui.theme.textMuted
import com.example.leoncommunity.ui.theme.textPrimary
import java.text.BreakIterator

/**
 * 이모지 데이터 + 패널, 반응 바/칩, 캡션용 이모지 버튼·패널.
 */
val QUICK_REACTIONS = listOf("❤️", "😂", "😮", "😢", "👏", "🙏", "🔥", "💯")
/**
 * Each pair's first emoji is the tab label and its second part is the grid contents, split on
 * single spaces; an emoji may appear in more than one category.
 */
private val EMOJI_CATEGORIES: List<Pair<String, List<String>>> = listOf(
    "😀" to ("😀 😃 😄 😁 😆 😅 🤣 😂 🙂 🙃 😉 😊 😇 🥰 😍 🤩 😘 😗 😚 😙 🥲 😋 😛 😜 🤪 😝 🤑 🤗 🤭 🫢 🫣 🤫 🤔 🫡 🤐 🤨 😐 😑 😶 🫥 😏 😒 🙄 😬 🤥 😌 😔 😪 🤤 😴 😷 🤒 🤕 🤢 🤮 🤧 🥵 🥶 🥴 😵 🤯 🤠 🥸 😎 🤓 🧐 😕 🫤 😟 🙁 ☹️ 😮 😯 😲 😳 🥺 😦 😧 😨 😰 😥 😢 😭 😱 😖 😣 😞 😓 😩 😫 🥱 😤 😡 😠 🤬 😈 👿 💀 ☠️ 💩 🤡 👹 👺 👻 👽 👾 🤖").split(' '),
    "👍" to ("👍 👎 👌 🤌 🤏 ✌️ 🤞 🫰 🤟 🤘 🤙 👈 👉 👆 🖕 👇 ☝️ 🫵 👋 🤚 🖐️ ✋ 🖖 🫱 🫲 🫳 🫴 👏 🙌 🫶 🤝 🙏 💪 🦾 ✍️").split(' '),
    "❤️" to ("❤️ 🧡 💛 💚 💙 💜 🤍 🖤 🤎 ❤️‍🔥 ❤️‍🩹 💔 ❣️ 💕 💞 💓 💗 💖 💘 💝 💟 💌 💯 ✨ 🌟 ⭐ 🔥 🎉 🎊 🎁 🎂 🎵 🎶 ✅ ❌ ❓ ❗ ⚠️").split(' '),
    "🐶" to ("🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐻‍❄️ 🐨 🐯 🦁 🐮 🐷 🐽 🐸 🐵 🙈 🙉 🙊 🐒 🐔 🐧 🐦 🐤 🐣 🦆 🦅 🦉 🦇 🐺 🐗 🐴 🦄 🐝 🪱 🐛 🦋 🐌 🐞 🐜 🪰 🪳 🕷️ 🪼").split(' '),
    "🍕" to ("🍕 🍔 🍟 🌭 🌮 🌯 🫔 🥙 🥯 🥐 🥖 🍞 🥨 🥞 🧇 🧀 🥓 🥚 🍳 🥘 🍲 🥣 🥗 🍿 🧂 🥫 🍱 🍣 🍤 🍙 🍚 🍜 🍝 🍠 🍦 🍧 🍨 🍩 🍪 🎂 🍰 🧁 🥧 🍫 🍬 🍭 🍮 🍯 🍼 🥛 ☕ 🫖 🍵 🧃 🥤 🧋 🍺 🍻 🥂 🍷 🍸 🍹 🍾").split(' '),
    "⚽" to ("⚽ 🏀 🏈 ⚾ 🥎 🎾 🏐 🏉 🥏 🎱 🪀 🏓 🏸 🥅 🏒 🏑 🥍 🏏 🪃 🥊 ⛳ 🎣 🤿 🎿 🛷 🥌 🎯 🪁 🎮 🕹️ 🎲 🧩 ♟️ 🧸 🪆").split(' '),
    "🚗" to ("🚗 🚕 🚙 🚌 🚎 🏎️ 🚓 🚑 🚒 🚐 🛻 🚚 🚛 🚜 🦯 🦽 🛴 🚲 🛵 🏍️ ✈️ 🚀 🚁 🛸 🚢 ⛵ 🏠 🏢 🏫 🏥 🏨 🏦 🌋 ⛰️ 🏔️ 🌅 🌄 🌊 🌙 ⭐ ☀️ 🌤️ ⛅ 🌧️ ⛈️ 🌩️ 🌨️ ❄️ ☃️ 🌈 🗺️").split(' '),
)

@Composable
fun EmojiPanel(
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    fill: Boolean = false,
) {
    // Index into EMOJI_CATEGORIES, starting at the first tab; because it is held by remember, it
    // goes back to 0 whenever the panel leaves and re-enters composition.
    var cat by remember { mutableStateOf(0) }
    Column(
        modifier
            .fillMaxWidth()
            .then(if (fill) Modifier.fillMaxHeight() else Modifier.height(290.dp))
            .background(surface)
    ) {
        LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
            // Iterating indices rather than pairs lets each tab compare itself with cat for its
            // highlight and set cat when tapped.
            items(EMOJI_CATEGORIES.indices.toList()) { i ->
                Text(
                    EMOJI_CATEGORIES[i].first,
                    fontSize = 18.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (cat == i) emerald.copy(alpha = 0.25f) else Color.Transparent)
                        .clickable { cat = i }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(borderDim))
        // Adaptive columns fit as many 44dp cells as the width allows, e.g. a 360dp width less
        // 12dp of padding leaves 348dp, giving 7 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(44.dp),
            modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
        ) {
            // 전체 폭을 차지하는 상단 여백
            item(span = { GridItemSpan(maxLineSpan) }) {
                Spacer(Modifier.height(4.dp))
            }
            // The blank filter drops any empty strings that split(' ') would produce from doubled
            // spaces in a catalogue string.
            items(EMOJI_CATEGORIES[cat].second.filter { it.isNotBlank() }) { e ->
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onPick(e) }
                        .padding(6.dp),
                    contentAlignment = Alignment.Center
                ) { Text(e, fontSize = 24.sp) }
            }
        }
    }
}

/**
 * The quick reaction equal to current gets the tinted background; a null current, or one not in
 * QUICK_REACTIONS, highlights nothing.
 */
@Composable
fun ReactionBar(current: String?, onPick: (String) -> Unit, onMore: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(28.dp))
            .background(surfaceVariantDark)
            .border(1.dp, borderDim, RoundedCornerShape(28.dp))
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        QUICK_REACTIONS.forEach { e ->
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(if (current == e) emerald.copy(alpha = 0.25f) else Color.Transparent)
                    .clickable { onPick(e) },
                contentAlignment = Alignment.Center
            ) { Text(e, fontSize = 22.sp) }
        }
        // The trailing plus button does not pick an emoji; it only calls onMore.
        Box(
            Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onMore),
            contentAlignment = Alignment.Center
        ) { Text("＋", color = textMuted, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
    }
}

@Composable
fun ReactionChips(
    reactions: List<Reaction>,
    alignEnd: Boolean,
    onToggle: (String) -> Unit,
    inBubbleMine: Boolean? = null
) {
    // With no reactions nothing is emitted, so the top padding below is not reserved either.
    if (reactions.isEmpty()) return
    // A null inBubbleMine means the chips sit outside the bubble, at full width and aligned by
    // alignEnd; true or false means they sit inside the bubble, where alignEnd is ignored and the
    // row keeps its content width.
    Row(
        modifier = (if (inBubbleMine == null) Modifier.fillMaxWidth() else Modifier)
            .padding(top = if (inBubbleMine == null) 3.dp else 4.dp),
        horizontalArrangement = if (alignEnd && inBubbleMine == null) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        reactions.forEach { r ->
            val bg = when (inBubbleMine) {
                true -> mineText.copy(alpha = if (r.mine) 0.28f else 0.12f)
                false -> if (r.mine) emerald.copy(alpha = 0.3f) else textPrimary.copy(alpha = 0.08f)
                else -> if (r.mine) emerald.copy(alpha = 0.22f) else surfaceVariantDark
            }
            Row(
                Modifier
                    .padding(end = 4.dp)
                    .clip(CircleShape)
                    .background(bg)
                    .then(
                        if (inBubbleMine == null)
                            Modifier.border(1.dp, if (r.mine) emerald.copy(alpha = 0.6f) else borderDim, CircleShape)
                        else Modifier
                    )
                    .clickable { onToggle(r.emoji) }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(r.emoji, fontSize = 15.sp)
                // A count of 1 shows only the emoji; a count of 3 shows the emoji followed by "3".
                if (r.count > 1) {
                    Spacer(Modifier.width(4.dp))
                    Text(
                        r.count.toString(),
                        color = if (inBubbleMine == true) mineText else textPrimary,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

// ── 이모지-온리 인식(큰 이모지 렌더용) ─────────────────────────────────────────
// 반환값은 "이모지-온리 메시지의 이모지 개수"(0 = 이모지 메시지 아님).

/**
 * [text] 가 이모지만으로 구성되면 그 개수를, 아니면 0을 반환.
 * 판정: 앞뒤 공백 제거 후 40자 이하이고, 모든 코드포인트가 그래픽 이모지(So) 또는 이모지 수식자/합성 결합자
 * (FE0F ·ZWJ·스킨톤·키캡·지역지시자 문자 등)나 공백이면 이모지-온리.
 */
fun emojiOnlyCount(text: String): Int {
    val t = text.trim()
    // The 40 limit counts UTF-16 units, so emoji outside the basic plane use two each toward it.
    if (t.isEmpty() || t.length > 40) return 0
    // A single code point outside these classes rejects the whole text, e.g. "hi 😀" returns 0
    // because of the letters.
    val ok = t.codePoints().allMatch { cp ->
        val type = Character.getType(cp)
        // 그래픽 이모지 기본 문자(Symbol, Other)
        type == Character.OTHER_SYMBOL.toInt() ||
            // ZWJ / 이형 선택자(FE00–FE0F) / 스킨톤(1F3FB–1F3FF) / 키캡(20E3) / 지역지시자(1F1E6–1F1FF)
            // / 태그 문자 / 성별 기호(♀♂)
            cp == 0x200D || cp in 0xFE00..0xFE0F || cp in 0x1F3FB..0x1F3FF ||
            cp == 0x20E3 || cp in 0x1F1E6..0x1F1FF || cp in 0xE0020..0xE007F ||
            cp == 0x2640 || cp == 0x2642 ||
            // 공백은 통과(단어 사이 구분 가능)
            Character.isWhitespace(cp) ||
            // 화살표~기타 기호 블록(→ ✨ 등), CJK 기호(〰 〽 등)
            cp in 0x2190..0x2BFF || cp in 0x3030..0x303D ||
            // © ® 단일 심볼 이모지
            cp == 0x00A9 || cp == 0x00AE
    }
    if (!ok) return 0
    // 공백 제외 후 문자 경계(BreakIterator) 단위로 센 개수
    val stripped = t.replace(" ", "")
    // The loop counts the boundaries the character iterator reports after the start of the text,
    // which is the number of segments it splits the string into.
    val glyphs = BreakIterator.getCharacterInstance().let { bi ->
        bi.setText(stripped); var n = 0; while (bi.next() != BreakIterator.DONE) n++; n
    }
    return glyphs
}

@Composable
fun rememberCaptionState(): CaptionState = remember { CaptionState() }

@Composable
fun rememberCaptionTaps(state: CaptionState): MutableInteractionSource {
    // Remembered so the LaunchedEffect keyed on it starts once and keeps collecting instead of
    // restarting on each recomposition.
    val src = remember { MutableInteractionSource() }
    // 캡션 입력란을 누르면 이모지 패널을 닫는다
    LaunchedEffect(src) {
        // collect suspends for as long as the effect lives; only Press interactions close the
        // panel, and other interaction types are ignored.
        src.interactions.collect { interaction ->
            if (interaction is PressInteraction.Press) state.panel = false
        }
    }
    return src
}

@Composable
fun CaptionEmojiButton(state: CaptionState, focus: FocusRequester, tint: Color) {
    // May be null, which is why each use below goes through the safe call and is skipped when no
    // controller exists.
    val keyboard = LocalSoftwareKeyboardController.current
    IconButton(onClick = {
        if (state.panel) {
            state.panel = false
            focus.requestFocus()
            keyboard?.show()
        } else {
            // Hiding the keyboard before setting panel keeps the keyboard and the emoji panel from
            // both showing at once.
            keyboard?.hide()
            state.panel = true
        }
    }) {
        // The icon shows the mode a tap switches to: the keyboard icon while the panel is open,
        // the emoji icon otherwise.
        Icon(
            if (state.panel) Icons.Filled.Keyboard else Icons.Filled.EmojiEmotions,
            contentDescription = if (state.panel) "Keyboard" else "",
            tint = tint
        )
    }
}

@Composable
fun CaptionEmojiPanel(state: CaptionState) {
    // The panel is composed only while state.panel is true, so the selected category resets each
    // time it opens.
    AnimatedVisibility(state.panel) {
        // fill is left false, giving the fixed 290dp height; navigationBarsPadding keeps the grid
        // clear of the system navigation bar.
        EmojiPanel({ state.insert(it) }, Modifier.navigationBarsPadding())
    }
}
