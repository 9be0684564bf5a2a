/*
 * Shows a single-line numeric text field for a questionnaire question, holding local text state
 * next to the Double that the caller owns. Typed text has commas turned into dots and is reported
 * as its parsed Double, or as null when it doesn't parse, while the typed text stays on screen. A
 * LaunchedEffect keyed on value overwrites the text only when the text no longer parses to the
 * incoming value, so partial input survives the round trip through the caller. formatNumber shows
 * whole numbers without a fractional part.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireNumberInput(
    question: QuestionnaireQuestion,
    value: Double?,
    onValueChange: (Double?) -> Unit,
) {
    // The text is seeded from value only once, because remember has no key; later outside changes
    // reach it only through the effect below.
    var textValue by remember { mutableStateOf(value?.let { formatNumber(it) } ?: "") }

    // Keeps the edited text in sync when the value is changed from outside.
    LaunchedEffect(value) {
        val externalText = value?.let { formatNumber(it) } ?: ""
        // Compares the parsed text with value instead of comparing strings. Typing "2.50" reports
        // 2.5, which equals the text's own parse, so the text is kept instead of being reset to
        // "2.5". A null value with unparsable text such as "-" also compares equal, so that text
        // is kept.
        if (textValue.toDoubleOrNull() != value) {
            textValue = externalText
        }
    }

    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(ThemeManager.surface2, shape)
                .border(
                    width = 2.dp,
                    color = ThemeManager.surface2,
                    shape = shape,
                )
                .padding(
                    horizontal = DiditDimensions.spacingMD,
                    vertical = DiditDimensions.spacingLG,
                ),
    ) {
        BasicTextField(
            value = textValue,
            onValueChange = { input ->
                // Accepts a comma as decimal separator.
                val normalized = input.replace(",", ".")
                textValue = normalized
                onValueChange(normalized.toDoubleOrNull())
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle =
                DiditTypography.body.copy(
                    color = ThemeManager.pillText,
                ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { innerTextField ->
                if (textValue.isEmpty()) {
                    Text(
                        text =
                            question.placeholder?.takeIf { it.isNotEmpty() }
                                ?: stringResource(R.string.questionnaire_placeholder_number),
                        style = DiditTypography.body,
                        color = ThemeManager.placeholder,
                    )
                }
                innerTextField()
            },
        )
    }
}

private fun formatNumber(value: Double): String {
    val longValue = value.toLong()
    // toLong() truncates, so 3.0 passes the check and gives "3", while 3.5 fails it and keeps
    // Double.toString's "3.5".
    return if (value == longValue.toDouble()) {
        longValue.toString()
    } else {
        value.toString()
    }
}
