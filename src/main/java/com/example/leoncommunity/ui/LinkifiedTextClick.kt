/*
 * Handles a tap on annotated text. It uses the last text layout to find the character under the
 * tap. A "url" annotation at that offset is opened in an external viewer; otherwise onOther is
 * called.
 */
package com.example.leoncommunity.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal class LinkifiedTextClick(
    private val ctx: Context,
    private val onOther: () -> Unit,
    private val layoutState: MutableState<TextLayoutResult?>,
    private val annotated: AnnotatedString
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        // This is null until the text has been laid out, so early taps fall through to onOther.
        val pos = layoutState.value?.getOffsetForPosition(position)
        val url = pos?.let {
            annotated.getStringAnnotations("url", it, it).firstOrNull()
        }?.item
        if (url != null) {
            // Failures such as no app to handle the link are swallowed.
            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            catch (_: Exception) {}
        } else onOther()
    }
}
