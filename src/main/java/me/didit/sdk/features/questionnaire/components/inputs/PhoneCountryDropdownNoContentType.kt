/*
 * Content-type function that returns null for every item it gets.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal object PhoneCountryDropdownNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
