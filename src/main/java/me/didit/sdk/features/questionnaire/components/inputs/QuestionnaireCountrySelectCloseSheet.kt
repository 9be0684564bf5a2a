/*
 * Hides the country sheet by setting the shared MutableState to false, which makes Compose readers
 * of that state recompose.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState

/** Closes the country sheet. */
internal class QuestionnaireCountrySelectCloseSheet(
    private val showSheetDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSheetDelegate.value = false
    }
}
