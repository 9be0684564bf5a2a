package me.didit.sdk.features.questionnaire.components.inputs

/** Default content type of a list item: none. */
object QuestionnaireCountrySelectCountryListBoxInvokeInlinedItemsDefaultClosure1x1x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
