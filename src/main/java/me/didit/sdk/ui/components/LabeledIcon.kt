/*
 * Compose layout that stacks an icon over its caption, both centered horizontally and drawn with
 * the same tint.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/** A button's icon with its word under it, for buttons that show by their image alone. */
@Composable
fun LabeledIcon(painter: Painter, word: String, iconSize: Dp, tint: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon has no content description, so the caption below is the only text this pair
        // carries.
        Icon(painter, contentDescription = null, modifier = Modifier.size(iconSize), tint = tint)
        // Fixed 9sp text with a 10sp line height and at most one line, so long words are cut off
        // rather than wrapped.
        Text(word, color = tint, fontSize = 9.sp, lineHeight = 10.sp, maxLines = 1)
    }
}
