/*
 * Builds an option's key by joining its code and calling code with a single space.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal object PhoneCountryDropdownOptionKey : (PhoneCountryOption) -> Any {
    override fun invoke(option: PhoneCountryOption): Any = "${option.code} ${option.callingCode}"
}
