/*
 * Draws a horizontal divider in the theme's surface2 colour at half opacity. Medium vertical
 * padding is appended after any modifiers the caller passes in.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireSeparator(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier.padding(vertical = DiditDimensions.spacingMD),
        color =
            ThemeManager.surface2.copy(alpha = 0.5f),
    )
}
