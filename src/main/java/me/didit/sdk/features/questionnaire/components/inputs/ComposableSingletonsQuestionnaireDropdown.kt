/*
 * Holds one reusable composable slot for the questionnaire dropdown input. It draws placeholder
 * text in body typography and the theme's placeholder color, so the text reads as a hint rather
 * than a value.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal object `ComposableSingletons$QuestionnaireDropdownKt` {
    /**
     * Initialized once with the object, so every caller gets the same lambda instance.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_1: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.questionnaire_additional_text_placeholder),
            style = DiditTypography.body,
            color = ThemeManager.placeholder,
        )
    }
}
