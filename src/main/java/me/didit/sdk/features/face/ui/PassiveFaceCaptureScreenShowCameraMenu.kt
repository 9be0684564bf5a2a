package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the camera menu, which the dismiss handler sets back to false.
 */
internal class PassiveFaceCaptureScreenShowCameraMenu(
    private val showCameraMenu: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showCameraMenu.value = true
    }
}
