package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class PassiveFaceCaptureScreenPassiveFaceCaptureScreenClosure9x2x1x1(
    private val showCameraMenu: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showCameraMenu.value = true
    }
}
