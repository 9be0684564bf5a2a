package me.didit.sdk.features.questionnaire.components.inputs

internal object QuestionnairePhoneInputPhoneCountryDropdownInvokeInlinedItemsDefaultClosure1x1x2x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
