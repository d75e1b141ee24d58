/*
 * Lists the annotation tools with an icon and label each. The handlers treat PEN and MARKER as
 * free-hand, keeping the whole path, while ARROW, BOX and BLUR keep only start and end points.
 */
package com.example.leoncommunity.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.BorderColor
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tool(val icon: ImageVector, val label: String) {
    PEN(Icons.Filled.Edit, "Pen"),
    MARKER(Icons.Filled.BorderColor, "Marker"),
    ARROW(Icons.Filled.NorthEast, "Arrow"),
    BOX(Icons.Filled.CropSquare, "Box"),
    BLUR(Icons.Filled.BlurOn, "Blur");
}
