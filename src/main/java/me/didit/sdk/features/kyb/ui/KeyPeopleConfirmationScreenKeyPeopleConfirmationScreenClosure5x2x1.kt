package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class KeyPeopleConfirmationScreenKeyPeopleConfirmationScreenClosure5x2x1(
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEditor.value = false
    }
}
