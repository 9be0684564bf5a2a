/*
 * Draws a single-choice dropdown for one questionnaire question. It has a tappable selector
 * showing the current answer, an animated list of choices below it, and an optional free-text
 * field. The only state it keeps is whether the list is open. The chosen value and the extra text
 * belong to the caller and flow back out through the two callbacks, so the display changes only
 * once the caller passes the new values back in. While the list is open, the selector's bottom
 * corners go square and the list carries the bottom radius, so the two read as one block.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireChoice
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The selectedValue is matched against each choice's value, not its label. An empty string acts as
 * "nothing chosen" for the extra text field below.
 */
@Composable
internal fun QuestionnaireDropdown(
    question: QuestionnaireQuestion,
    selectedValue: String,
    additionalText: String,
    onValueChange: (String) -> Unit,
    onAdditionalTextChange: (String) -> Unit,
) {
    // The open or closed flag lives only in this composition. A tap on the selector flips it, and
    // picking a choice clears it.
    var showOptions by remember { mutableStateOf(false) }

    // The chevron turns from 0 to 180 degrees over 200 ms, so it points up while open. This
    // matches the 200 ms expand and shrink of the list, so both move together.
    val chevronRotation by animateFloatAsState(
        targetValue = if (showOptions) 180f else 0f,
        animationSpec = tween(200),
        label = "chevron",
    )

    // This is the first choice whose value equals selectedValue. It is null when choices is null
    // or nothing matches, such as an empty or unknown value.
    val selectedLabel = question.choices?.firstOrNull { it.value == selectedValue }?.label

    Column(modifier = Modifier.fillMaxWidth()) {
        val topRadius = ThemeManager.radiusButton
        // A zero bottom radius while open lets the selector's lower edge meet the list flush. When
        // closed, all four corners use the button radius.
        val bottomRadius = if (showOptions) 0.dp else ThemeManager.radiusButton
        val shape = RoundedCornerShape(
            topStart = topRadius,
            topEnd = topRadius,
            bottomStart = bottomRadius,
            bottomEnd = bottomRadius,
        )

        // Selector
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .clickable { showOptions = !showOptions },
            shape = shape,
            color = ThemeManager.surface2,
        ) {
            // The row fills the surface, so the whole padded area lies inside the clickable
            // surface.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label falls back in order: the selected label, then the question's own
                // placeholder, then the default dropdown string.
                Text(
                    text = selectedLabel
                        ?: question.placeholder
                        ?: stringResource(R.string.questionnaire_placeholder_dropdown),
                    modifier = Modifier.weight(1f),
                    color = ThemeManager.pillText,
                    style = DiditTypography.body,
                )
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .rotate(chevronRotation),
                    tint = ThemeManager.pillText,
                )
            }
        }

        // Dropdown options
        AnimatedVisibility(
            visible = showOptions,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(200)),
        ) {
            // Shadow and clip use the same bottom-only rounded shape, so the shadow follows the
            // visible outline. Because heightIn comes before verticalScroll, the visible area
            // stops at 200 dp and longer lists scroll inside it instead of pushing the layout
            // down.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 4.dp,
                        shape = RoundedCornerShape(
                            bottomStart = ThemeManager.radiusButton,
                            bottomEnd = ThemeManager.radiusButton,
                        ),
                    )
                    .clip(
                        RoundedCornerShape(
                            bottomStart = ThemeManager.radiusButton,
                            bottomEnd = ThemeManager.radiusButton,
                        ),
                    )
                    .background(ThemeManager.surface2)
                    .heightIn(max = 200.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // This column holds one row per choice, plus dividers between rows. Nothing is
                // drawn when choices is null.
                Column {
                    question.choices?.forEachIndexed { index, choice ->
                        val isSelected = choice.value == selectedValue

                        // The background comes before clickable and padding, so the 6 percent tint
                        // and the tap target cover the whole padded row, not just the text.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (isSelected) ThemeManager.pillText.copy(alpha = 0.06f)
                                    else Color.Transparent
                                )
                                .clickable {
                                    // The value goes to the caller first, then the list closes.
                                    // The new label and check mark appear only after the caller
                                    // recomposes with the updated selectedValue.
                                    onValueChange(choice.value)
                                    showOptions = false
                                }
                                .padding(
                                    horizontal = DiditDimensions.spacingLG,
                                    vertical = DiditDimensions.spacingMD,
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The label takes the leftover width through weight(1f), which keeps
                            // the check icon at the right edge.
                            Text(
                                choice.label,
                                modifier = Modifier.weight(1f),
                                color = ThemeManager.pillText,
                                style = DiditTypography.body,
                            )
                            // The check is drawn for every choice whose value equals
                            // selectedValue, so choices that share a value would all be marked.
                            if (isSelected) {
                                Icon(
                                    Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = ThemeManager.pillText,
                                )
                            }
                        }

                        // A divider goes after every row except the last. For example, three
                        // choices get dividers after index 0 and 1 only. The null-safe size falls
                        // back to 0, which cannot happen here because this runs only inside the
                        // forEach.
                        if (index < (question.choices?.size ?: 0) - 1) {
                            HorizontalDivider(
                                color = ThemeManager.surface2.copy(alpha = 0.5f),
                            )
                        }
                    }
                }
            }
        }

        // Additional text for choices that require text input
        val choice = question.choices?.firstOrNull { it.value == selectedValue }
        // The text field appears only when the matched choice asks for text input and a value is
        // selected. Switching choices does not clear additionalText here, so any reset is up to
        // the caller.
        if (choice?.requiresTextInput == true && selectedValue.isNotEmpty()) {
            // This spacer separates the field from the selector by the medium spacing. It exists
            // only while the field is shown.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
            // The field is single-line, with the same radius and surface color as the selector.
            // Its indicator colors are set to the container color, so no underline is visible
            // whether focused or not.
            TextField(
                value = additionalText,
                onValueChange = onAdditionalTextChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                placeholder = `ComposableSingletons$QuestionnaireDropdownKt`.lambda_1,
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = ThemeManager.surface2,
                    unfocusedContainerColor = ThemeManager.surface2,
                    cursorColor = ThemeManager.pillText,
                    focusedIndicatorColor = ThemeManager.surface2,
                    unfocusedIndicatorColor = ThemeManager.surface2,
                ),
            )
        }
    }
}
