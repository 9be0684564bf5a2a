package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class PassiveFaceCaptureScreenPassiveFaceCaptureScreenClosure9x2x2x1(
    private val showCameraMenu: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showCameraMenu.value = false
    }
}
