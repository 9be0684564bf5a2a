/*
 * Draws a question's heading: the title in the theme's primary color, followed by the description
 * in the secondary color when there is one.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun QuestionnaireHeading(question: QuestionnaireQuestion, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, then full width and 16 dp of top padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
    ) {
        Text(
            text = question.title,
            style = DiditTypography.headline.copy(fontWeight = FontWeight.Normal),
            color = ThemeManager.primary,
        )
        // A null or empty description renders nothing, not even the 4 dp spacer, so the heading
        // ends with no trailing gap.
        question.description?.takeIf { it.isNotEmpty() }?.let { description ->
            Spacer(Modifier.height(4.dp))
            Text(
                text = description,
                style = DiditTypography.body,
                color = ThemeManager.secondary,
            )
        }
    }
}
