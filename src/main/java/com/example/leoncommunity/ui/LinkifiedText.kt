/*
 * Builds an annotated copy of a text that carries link styles, "url" annotations and search
 * highlights. It then shows that copy with a tap detector that is handed the latest text layout,
 * so a tap position can be matched against the spans.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit

/** [text] with its web links underlined in [linkColor] (a tap opens one, a tap elsewhere is
 *  [onTap]) and every match of [searchTerm] marked. */
@Composable
internal fun LinkifiedText(
    text: String,
    color: Color,
    linkColor: Color,
    fontSize: TextUnit,
    onTap: () -> Unit,
    onLong: () -> Unit,
    searchTerm: String?,
) {
    val ctx = LocalContext.current
    // Rebuilt only when the text, the link colour or the search term changes.
    val annotated = remember(text, linkColor, searchTerm) {
        buildAnnotatedString {
            append(text)
            for (r in findLinks(text)) {
                // findLinks ranges are inclusive while span ends are exclusive, hence last + 1.
                addStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline), r.first, r.last + 1)
                addStringAnnotation("url", normalizeUrl(text.substring(r)), r.first, r.last + 1)
            }
            // A null or blank term marks nothing. Matches ignore case and never overlap: "aa" in
            // "aaaa" marks 0..2 and 2..4.
            val term = searchTerm?.trim().orEmpty()
            if (term.isNotEmpty()) {
                var i = text.indexOf(term, ignoreCase = true)
                while (i >= 0) {
                    addStyle(SpanStyle(background = linkColor.copy(alpha = 0.35f)), i, i + term.length)
                    i = text.indexOf(term, i + term.length, ignoreCase = true)
                }
            }
        }
    }
    // Set by onTextLayout after each layout and null until the first one.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        annotated,
        Modifier.pointerInput(annotated, onTap, onLong) {
            detectTapGestures(onTap = LinkifiedTextClick(ctx, onTap, layout, annotated), onLongPress = LinkifiedTextLongPress(onLong))
        },
        color = color,
        fontSize = fontSize,
        onTextLayout = { layout.value = it },
    )
}
