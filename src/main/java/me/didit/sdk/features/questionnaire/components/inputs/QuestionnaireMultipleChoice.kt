/*
 * Renders a question's choices as a vertical list of tappable rows, with a checkbox mark on each,
 * where any number of choices can be selected at once. The component keeps no state of its own.
 * The caller passes in the current selected values and free text, receives new values through the
 * two callbacks, and recomposes with them. A tap on a row builds a new list and hands it up. A
 * choice flagged for text input shows a single-line field under its row while it is selected.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireChoice
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireMultipleChoice(
    question: QuestionnaireQuestion,
    selectedValues: List<String>,
    additionalText: String,
    onValuesChange: (List<String>) -> Unit,
    onAdditionalTextChange: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // A null choices list renders an empty column. Selection is matched by each choice's value
        // string, so two choices that share a value are checked and toggled together.
        question.choices?.forEach { choice: QuestionnaireChoice ->
            val isSelected = choice.value in selectedValues
            // Tapping a selected row removes only the first matching entry from the list. Tapping
            // an unselected row appends its value, so the list keeps the order of picking:
            // choosing "b" and then "a" yields ["b", "a"].
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = DiditDimensions.spacingXS)
                    .clickable {
                        // Toggle this choice's value in the selection
                        onValuesChange(
                            if (isSelected) selectedValues - choice.value
                            else selectedValues + choice.value
                        )
                    },
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                color = ThemeManager.surface2,
            ) {
                Row(
                    modifier = Modifier.padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the label all the width left after the spacer and
                    // indicator, so a long label wraps instead of pushing the checkbox off the
                    // row.
                    Text(
                        text = choice.label,
                        style = DiditTypography.body,
                        color = ThemeManager.pillText,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
                    CheckboxIndicator(checked = isSelected)
                }
            }

            // Each selected choice that needs text gets its own field, but every field reads and
            // writes the same additionalText. With two such choices selected, typing in one field
            // shows in both. Deselecting a choice hides its field but does not clear the text.
            if (isSelected && choice.requiresTextInput) {
                // The start padding indents the field so it sits under the row that opened it.
                TextField(
                    value = additionalText,
                    onValueChange = onAdditionalTextChange,
                    placeholder = `ComposableSingletons$QuestionnaireMultipleChoiceKt`.lambda_1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = DiditDimensions.spacingXL,
                            top = DiditDimensions.spacingXS,
                        ),
                    singleLine = true,
                    textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = ThemeManager.surface2,
                        unfocusedBorderColor = ThemeManager.surface2,
                        focusedContainerColor = ThemeManager.surface2,
                        unfocusedContainerColor = ThemeManager.surface2,
                        cursorColor = ThemeManager.pillText,
                    ),
                )
            }
        }
    }
}

/**
 * Draws a 20dp square with a 4dp rounded outline in the panel colour. When checked it is filled
 * with the panel colour and shows a white check, and otherwise it is transparent inside the
 * outline.
 */
@Composable
fun CheckboxIndicator(checked: Boolean) {
    Surface(
        modifier = Modifier.size(20.dp),
        shape = RoundedCornerShape(4.dp),
        color = if (checked) ThemeManager.panel else androidx.compose.ui.graphics.Color.Transparent,
        border = BorderStroke(1.dp, ThemeManager.panel),
    ) {
        if (checked) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .padding(1.dp),
                tint = androidx.compose.ui.graphics.Color.White,
            )
        }
    }
}
