/*
 * Maps an index to the content type of items[index] through the given function, and an
 * out-of-range index throws.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal class PhoneCountryDropdownContentTypeAtIndex(
    private val contentType: (PhoneCountryOption) -> Any?,
    private val items: List<PhoneCountryOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
