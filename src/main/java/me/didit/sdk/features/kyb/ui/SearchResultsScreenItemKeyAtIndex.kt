package me.didit.sdk.features.kyb.ui

/** Maps an item index to the key computed for that item. */
class SearchResultsScreenItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item at the index and applies the key function to it. The index must be within
     * the items' bounds.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
