/*
 * Draws the label of one camera menu entry. It compares this entry's id with the id in the shared
 * selected-camera state, so the colour updates when another camera is picked.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// Menu entry label; the currently selected camera is highlighted.
internal class PassiveFaceCaptureScreenCameraMenuItemLabel(
    private val option: CameraOption,
    private val selectedCamera: MutableState<CameraOption?>,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = option.label,
            style = DiditTypography.body,
            color = if (option.id == selectedCamera.value?.id) {
                // Only ids are compared. A null selection matches no entry, so every label then
                // uses the primary colour.
                ThemeManager.button1
            } else {
                ThemeManager.primary
            },
        )
    }
}
