/*
 * A click action that, when invoked, reports its option's code to onSelect.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal class SelectCountryAction(
    private val onSelect: (String) -> Unit,
    private val option: PhoneCountryOption,
) : () -> Unit {
    override fun invoke() {
        onSelect(option.code)
    }
}
