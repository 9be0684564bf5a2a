/*
 * Renders a single-line answer box whose text is owned by the caller: the current value comes in
 * as `text`, and each edit is passed back through `onTextChange` without any local state. The
 * question type chooses the keyboard type, the capitalization and the fallback placeholder. The
 * decoration box shows the placeholder only while the text is empty.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Single-line text input for questionnaire questions.
 * EMAIL questions get an email keyboard without auto-capitalization.
 */
@Composable
fun QuestionnaireTextField(
    question: QuestionnaireQuestion,
    text: String,
    onTextChange: (String) -> Unit
) {
    // Only EMAIL is treated differently; every other question type gets the plain text keyboard.
    val keyboardType = if (question.type == QuestionType.EMAIL) KeyboardType.Email else KeyboardType.Text
    // Capitalization is turned off for email so the keyboard does not uppercase the first letter
    // of an address.
    val capitalization = if (question.type == QuestionType.EMAIL) KeyboardCapitalization.None else KeyboardCapitalization.Sentences
    
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    // A null or empty placeholder falls back to a string resource. For example, placeholder "" on
    // an EMAIL question shows the email placeholder string, while "" on any other type shows the
    // short-answer one.
    val placeholderText = question.placeholder?.takeIf { it.isNotEmpty() }
        ?: if (question.type == QuestionType.EMAIL) stringResource(R.string.questionnaire_placeholder_email)
        else stringResource(R.string.questionnaire_placeholder_short_answer)

    // Filled, bordered container around the text field
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = ThemeManager.surface2, shape = shape)
            .border(2.dp, ThemeManager.surface2, shape)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
        contentAlignment = Alignment.TopStart
    ) {
        // The field is controlled: `value` always comes from `text`, so if the caller does not
        // store what `onTextChange` reports, typing has no visible effect.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
            keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType),
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { innerTextField ->
                if (text.isEmpty()) {
                    // The placeholder is emitted only while `text` is empty, so it disappears as
                    // soon as the first character is entered.
                    Text(
                        text = placeholderText,
                        color = ThemeManager.placeholder,
                        style = DiditTypography.body
                    )
                }
                innerTextField()
            }
        )
    }
}
