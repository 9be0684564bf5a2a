package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

/** Toggles the "cannot identify UBO" flag. */
internal class KeyPeopleConfirmationScreenKeyPeopleConfirmationScreenClosure3x1x5x1(
    private val uboCannotIdentify: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        uboCannotIdentify.value = !uboCannotIdentify.value
    }
}
