/*
 * Shows three fixed rows describing what the server stores and how long it keeps it. Only the last
 * row depends on the report.
 */
package com.example.leoncommunity.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.ServerResidueRetention(report: Residue.Report?) {
    // Says the server holds only sizes and encrypted bytes.
    ListRow(
        icon = Icons.Filled.Lock,
        tint = Accent.teal,
        title = "Ciphertext only",
        subtitle = "Messages and files are encrypted on the phone. The server — and whoever runs it — sees only what's here: sizes and unreadable bytes."
    )
    // Deletion happens on pickup: a message is removed when delivered, a file when downloaded.
    ListRow(
        icon = Icons.Filled.DeleteSweep,
        tint = Accent.teal,
        title = "Gone once picked up",
        subtitle = "A message is deleted the moment the other phone takes it; a file once it's downloaded."
    )
    // Before a report arrives, report is null and the title says 30 days; a report with retainDays
    // 14 shows "Never more than 14 days". Setting last marks this as the final row.
    ListRow(
        icon = Icons.Filled.Timer,
        tint = Accent.teal,
        title = "Never more than ${report?.retainDays ?: 30} days",
        subtitle = "Whatever nobody picks up (a phone that's off, a removed device) is deleted anyway.",
        last = true
    )
}
