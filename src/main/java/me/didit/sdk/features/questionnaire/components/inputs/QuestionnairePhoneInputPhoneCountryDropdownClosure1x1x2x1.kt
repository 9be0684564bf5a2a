package me.didit.sdk.features.questionnaire.components.inputs

internal object QuestionnairePhoneInputPhoneCountryDropdownClosure1x1x2x1 : (PhoneCountryOption) -> Any {
    override fun invoke(option: PhoneCountryOption): Any = "${option.code} ${option.callingCode}"
}
