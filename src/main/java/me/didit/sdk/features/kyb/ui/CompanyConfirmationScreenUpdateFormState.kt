/*
 * Replaces the whole company form state with the new value, so readers of the MutableState
 * recompose with it.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.kyb.components.CompanyFormState

internal class CompanyConfirmationScreenUpdateFormState(
    private val formStateDelegate: MutableState<CompanyFormState>,
) : (CompanyFormState) -> Unit {
    override fun invoke(newState: CompanyFormState) {
        formStateDelegate.value = newState
    }
}
