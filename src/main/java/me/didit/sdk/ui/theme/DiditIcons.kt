/*
 * Exposes three Material filled icons under SDK names; each is a getter forwarding to
 * Icons.Filled, so this object stores no vectors itself.
 */
package me.didit.sdk.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.ui.graphics.vector.ImageVector

/** The SDK's shared icons (material icons). */
object DiditIcons {
    val check: ImageVector get() = Icons.Filled.Check
    val chevronDown: ImageVector get() = Icons.Filled.KeyboardArrowDown
    val error: ImageVector get() = Icons.Filled.Error
}
