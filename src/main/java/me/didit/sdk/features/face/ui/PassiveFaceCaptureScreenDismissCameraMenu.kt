/*
 * Callback object that hides the camera menu by setting the shared show-menu flag to false.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class PassiveFaceCaptureScreenDismissCameraMenu(
    private val showCameraMenu: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showCameraMenu.value = false
    }
}
