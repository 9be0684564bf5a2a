package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import me.didit.sdk.ui.theme.ThemeManager

/** "OK" label of a text button, in the primary theme color. */
internal val CompanyFormFieldsOkButtonLabel: @Composable RowScope.() -> Unit = {
    Text("OK", color = ThemeManager.primary)
}
