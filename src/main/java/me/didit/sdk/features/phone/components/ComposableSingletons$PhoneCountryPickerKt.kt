/*
 * Holds a reusable composable lambda that draws a small clear icon tinted from the shared theme.
 */
package me.didit.sdk.features.phone.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

internal object `ComposableSingletons$PhoneCountryPickerKt` {
    /**
     * Declared as a var, so the content can be reassigned; by default each invocation renders the
     * icon below.
     */
    var `lambda-1`: @Composable () -> Unit = { clearIcon() }

    // Draws the "Clear" icon tinted with the theme's surface1 color.
    @Composable
    private fun clearIcon() {
        val imageVector: ImageVector = Icons.Filled.Clear
        val surface1 = ThemeManager.surface1
        // "Clear" serves as the accessibility description, and the icon is a fixed 17dp square.
        Icon(imageVector, "Clear", Modifier.size(17.dp), tint = surface1)
    }
}
