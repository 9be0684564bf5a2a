/*
 * Maps a lazy-list index to contentType(items[index]); an index outside items throws.
 */
package me.didit.sdk.features.kyb.components

class StateListContentTypeAtIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
