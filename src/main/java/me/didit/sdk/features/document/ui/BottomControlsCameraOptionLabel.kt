/*
 * Composable label for one camera option. Options are compared by id, not by object identity, so
 * the option whose id equals the selected camera's id is drawn in the button colour even if it is
 * a different instance.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal class BottomControlsCameraOptionLabel(
    private val option: CameraOption,
    private val selectedCamera: CameraOption?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The currently selected camera is highlighted with the button colour
        Text(
            text = option.label,
            color = if (option.id == selectedCamera?.id) ThemeManager.button1 else ThemeManager.primary,
            style = DiditTypography.body
        )
    }
}
