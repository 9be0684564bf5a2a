/*
 * Writes the supplied boolean straight into the shared flag, unlike the toggle action, which flips
 * the current value.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

/** Sets the "cannot identify UBO" flag. */
internal class KeyPeopleConfirmationScreenSetUboCannotIdentify(
    private val uboCannotIdentify: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        uboCannotIdentify.value = value
    }
}
