/*
 * Keeps one shared composable lambda that draws a close icon, so every caller reuses the same
 * instance instead of building a new one.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

internal object ComposableSingletons {
    /**
     * The tint is read from ThemeManager each time the icon composes.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Dismiss",
            modifier = Modifier.padding(14.dp),
            tint = ThemeManager.secondary,
        )
    }
}
