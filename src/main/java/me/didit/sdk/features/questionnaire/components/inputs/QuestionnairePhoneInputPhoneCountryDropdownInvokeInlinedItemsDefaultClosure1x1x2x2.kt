package me.didit.sdk.features.questionnaire.components.inputs

internal class QuestionnairePhoneInputPhoneCountryDropdownInvokeInlinedItemsDefaultClosure1x1x2x2(
    private val key: (PhoneCountryOption) -> Any,
    private val items: List<PhoneCountryOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
