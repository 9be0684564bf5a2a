/*
 * Shows a single-choice question as a vertical list of tappable rows, each with a label and a
 * round radio mark, and sometimes a one-line text field under the chosen row. It keeps no state of
 * its own. The chosen value and the extra text come from the caller, and each tap or keystroke
 * goes back out through the two callbacks, so the caller must store them and pass them back in
 * before anything on screen changes. A row counts as chosen when its value equals selectedValue
 * exactly. RadioIndicator then draws a full-strength ring with an inner dot for that row, and a
 * faded empty ring for every other row.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditResourceIds
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun QuestionnaireSingleChoice(
    question: QuestionnaireQuestion,
    selectedValue: String,
    additionalText: String,
    onValueChange: (String) -> Unit,
    onAdditionalTextChange: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // A null choices list renders nothing and leaves an empty column. If two choices share a
        // value, both show as selected together.
        question.choices?.forEach { choice ->
            val selected = choice.value == selectedValue
            // The whole row surface is clickable. Tapping a row that is already selected still
            // calls onValueChange with the same value, so the caller can get repeated calls.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = DiditDimensions.spacingXS)
                    .clickable { onValueChange(choice.value) },
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                color = ThemeManager.surface2
            ) {
                Row(
                    modifier = Modifier
                        .padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the label all the width left over, which pushes the spacer
                    // and radio mark to the row's end.
                    Text(
                        text = choice.label,
                        modifier = Modifier.weight(1f),
                        style = DiditTypography.body,
                        color = ThemeManager.pillText
                    )

                    Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

                    RadioIndicator(selected = selected)
                }
            }

            // Free-text input shown under the selected choice when it asks for extra details
            if (selected && choice.requiresTextInput) {
                // additionalText is one string shared by all choices. If the user switches to
                // another choice that also needs text, the old text stays unless the caller clears
                // it. The indicator colours match the container, so no underline shows apart from
                // the fill.
                TextField(
                    value = additionalText,
                    onValueChange = onAdditionalTextChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = DiditDimensions.spacingXL,
                            top = DiditDimensions.spacingXS
                        ),
                    textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                    placeholder = `ComposableSingletons$QuestionnaireSingleChoiceKt`.lambda_1,
                    singleLine = true,
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = ThemeManager.surface2,
                        unfocusedContainerColor = ThemeManager.surface2,
                        cursorColor = ThemeManager.pillText,
                        focusedIndicatorColor = ThemeManager.surface2,
                        unfocusedIndicatorColor = ThemeManager.surface2
                    )
                )
            }
        }
    }
}

@Composable
fun RadioIndicator(selected: Boolean) {
    // Both the ring and the inner dot come from the panel colour, so a theme change updates them
    // together.
    val circleColor = ThemeManager.panel
    // The selected state uses the panel colour as it is. Unselected rings use the same colour at
    // alpha 0.4, for example fully opaque becomes 40% opaque, giving a dimmer ring.
    val borderColor = if (selected) {
        circleColor
    } else {
        circleColor.copy(alpha = 0.4f)
    }

    Surface(
        modifier = Modifier.size(20.dp),
        shape = CircleShape,
        color = Color.Transparent,
        border = BorderStroke(2.dp, borderColor)
    ) {
        Box(
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                // The 10dp dot sits at the centre of the 20dp ring because the Box aligns it
                // there, leaving a gap inside the 2dp border.
                Surface(
                    modifier = Modifier.size(10.dp),
                    shape = CircleShape,
                    color = ThemeManager.panel,
                    content = `ComposableSingletons$QuestionnaireSingleChoiceKt`.lambda_2
                )
            }
        }
    }
}
