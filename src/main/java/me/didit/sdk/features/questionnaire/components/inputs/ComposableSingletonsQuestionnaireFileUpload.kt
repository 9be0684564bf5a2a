/*
 * Keeps the fixed composable slots used by the questionnaire file upload input: confirm and cancel
 * labels, a title and a hint for a file password prompt, and a close icon for removing a file.
 * Each slot is a val in a singleton object, so it is built once and reused by every caller.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal object `ComposableSingletons$QuestionnaireFileUploadKt` {
    /**
     * The RowScope receiver means this label can only go into slots that lay out their content in
     * a row, such as button content.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_ok),
        )
    }

    @Suppress("ktlint:standard:property-naming")
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
        )
    }

    @Suppress("ktlint:standard:property-naming")
    internal val lambda_3: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.questionnaire_file_password_title),
        )
    }

    /**
     * Body typography and the placeholder color make this hint look different from text the user
     * types.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_4: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.questionnaire_file_password_placeholder),
            style = DiditTypography.body,
            color = ThemeManager.placeholder,
        )
    }

    /**
     * Drawn at a fixed 23 dp with the pill text tint. Its content description "Remove" is a
     * literal string rather than a string resource.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_5: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Remove",
            modifier = Modifier.size(23.dp),
            tint = ThemeManager.pillText,
        )
    }
}
