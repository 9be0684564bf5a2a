package me.didit.sdk.features.questionnaire.components.inputs

internal class QuestionnairePhoneInputPhoneCountryDropdownInvokeInlinedItemsDefaultClosure1x1x2x3(
    private val contentType: (PhoneCountryOption) -> Any?,
    private val items: List<PhoneCountryOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
