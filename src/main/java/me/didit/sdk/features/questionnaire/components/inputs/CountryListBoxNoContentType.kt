package me.didit.sdk.features.questionnaire.components.inputs

/** Default content type of a list item: none. */
object CountryListBoxNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item, so all list items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
