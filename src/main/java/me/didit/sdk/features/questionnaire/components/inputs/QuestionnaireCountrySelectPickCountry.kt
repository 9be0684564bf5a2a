package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState

/** Reports the picked country and closes the country sheet. */
internal class QuestionnaireCountrySelectPickCountry(
    private val onCountryChange: (String) -> Unit,
    private val showSheetDelegate: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(code: String) {
        // The code is reported first, then the sheet closes, on every pick.
        onCountryChange(code)
        showSheetDelegate.value = false
    }
}
