/*
 * Hides the party editor by clearing its visibility flag. The editing index is left unchanged.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class KeyPeopleConfirmationScreenCloseEditor(
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEditor.value = false
    }
}
