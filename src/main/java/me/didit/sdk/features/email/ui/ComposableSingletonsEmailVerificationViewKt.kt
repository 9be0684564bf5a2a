/*
 * Holds five shared composable lambdas for the email verification screen: a row-scoped
 * R.string.verification_ok label, the R.string.verification_error_title text, the email
 * placeholder, a clear icon and an edit icon. Each is stored in a var of a composable function
 * type. Callers such as EmailVerificationViewClearEmailButton pass the stored lambda itself as
 * slot content, so they reuse one instance instead of building a new lambda.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Suppress("ObjectPropertyName", "PrivatePropertyName", "IdentifierGrammar")
public object ComposableSingletonsEmailVerificationViewKt {
    /**
     * The RowScope receiver lets this be used as content for a row-based slot. With unspecified
     * color and size the Text falls back to its style and the surrounding content color, and
     * Int.MAX_VALUE puts no cap on line wrapping.
     */
    internal var `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.verification_ok),
            color = Color.Unspecified,
            fontSize = TextUnit.Unspecified,
            maxLines = Int.MAX_VALUE,
        )
    }

    internal var `lambda-2`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.verification_error_title),
            color = Color.Unspecified,
            fontSize = TextUnit.Unspecified,
            maxLines = Int.MAX_VALUE,
        )
    }

    /**
     * The color comes from ThemeManager.placeholder and the style from DiditTypography.body, both
     * read each time the lambda composes.
     */
    internal var `lambda-3`: @Composable () -> Unit = {
        val s = stringResource(R.string.email_placeholder)
        val body = DiditTypography.body
        Text(
            text = s,
            color = ThemeManager.placeholder,
            style = body,
        )
    }

    /**
     * Used as the IconButton content in EmailVerificationViewClearEmailButton.
     */
    internal var `lambda-4`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = "Clear",
            tint = ThemeManager.secondary,
        )
    }

    /**
     * The 16.dp padding on every side makes the drawn area larger than the icon itself.
     */
    internal var `lambda-5`: @Composable () -> Unit = {
        val icon: ImageVector = Icons.Filled.Edit
        val secondary = ThemeManager.secondary
        Icon(
            imageVector = icon,
            contentDescription = "Edit email",
            tint = secondary,
            modifier = Modifier.padding(16.dp),
        )
    }
}
