/*
 * Menu item callback that sets the camera menu state to false before passing its option to
 * onSwitchCamera, so the menu is already hidden when the switch runs.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.camera.CameraOption

internal class BottomControlsSelectCameraOption(
    private val onSwitchCamera: (CameraOption) -> Unit,
    private val option: CameraOption,
    private val showCameraMenuState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        showCameraMenuState.value = false
        onSwitchCamera.invoke(option)
    }
}
