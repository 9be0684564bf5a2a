/*
 * Maps an index to the key of items[index] through the given key function, and an out-of-range
 * index throws.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal class PhoneCountryDropdownKeyAtIndex(
    private val key: (PhoneCountryOption) -> Any,
    private val items: List<PhoneCountryOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
