/*
 * Renders one row of a lazy chat list by looking up the row's index in a list captured at
 * construction, so the class itself serves as the composable item lambda. Each row shows a rounded
 * bubble with the line's text, and its look depends on whether the line is the user's own.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.leoncommunity.call.ChatLine

/** One line of the in-call guest chat: own lines sit on the right with
 *  a sent/delivered/seen tick, others on the left under the sender's name. */
internal class GuestChatPanelItem(
    private val lines: List<ChatLine>
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within lines, so the item count given to the lazy list has to match
        // this list's size or the lookup throws.
        val line = lines[index]
        // The mine flag picks one alignment for the whole column, so the name, bubble and status
        // all sit on the same side.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (line.mine)
                androidx.compose.ui.Alignment.End
            else androidx.compose.ui.Alignment.Start
        ) {
            if (!line.mine) {
                Text(line.name, color = GAmber,
                    fontFamily = FontFamily.Monospace, fontSize = 10.sp)
            }
            // Clip comes before background so the fill takes the rounded corners, and padding
            // comes after so the space falls inside the bubble; width is capped at 260 dp.
            Text(
                line.text,
                color = if (line.mine) Color(0xFF04140E) else Color.White,
                fontSize = 14.sp,
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (line.mine) GMint
                        else Color(0xFF1B2422)
                    )
                    .padding(horizontal = 10.dp, vertical = 7.dp)
            )
            if (line.mine) {
                // Only "seen" and "delivered" are matched; any other status, unknown strings
                // included, shows as sent, and only "seen" gets the teal colour.
                Text(
                    when (line.status) {
                        "seen" -> "✓✓ seen"
                        "delivered" -> "✓✓ delivered"
                        else -> "✓ sent"
                    },
                    color = if (line.status == "seen") Color(0xFF5EEAD4)
                            else Color(0xFF7D8A86),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 9.sp
                )
            }
        }
    }
}
