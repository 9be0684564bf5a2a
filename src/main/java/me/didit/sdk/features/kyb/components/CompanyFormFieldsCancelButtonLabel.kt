package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import me.didit.sdk.ui.theme.ThemeManager

/** "Cancel" label of a text button, in the secondary theme color. */
internal val CompanyFormFieldsCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = ThemeManager.secondary)
}
