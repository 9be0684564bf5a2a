package me.didit.sdk.features.questionnaire.components.inputs

/** Maps an item index to the key of the item at that index. */
class CountryListBoxKeyAtIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
