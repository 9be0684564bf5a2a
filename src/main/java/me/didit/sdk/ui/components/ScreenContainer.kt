package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Top-level background scaffold. Fills the viewport with the theme
 * background color and applies system-bars padding so the status
 * bar/nav bars don't overlap content.
 *
 * Pass [content] for the screen body; it is laid out in a column.
 */
@Composable
fun ScreenContainer(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. The background comes before the insets padding, so the color
    // fills behind the system bars. Only the content is inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ThemeManager.background)
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        content()
    }
}
