/*
 * Flips the shared flag from its current value on each call, so two calls in a row restore the
 * original value.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

/** Toggles the "cannot identify UBO" flag. */
internal class KeyPeopleConfirmationScreenToggleUboCannotIdentify(
    private val uboCannotIdentify: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        uboCannotIdentify.value = !uboCannotIdentify.value
    }
}
