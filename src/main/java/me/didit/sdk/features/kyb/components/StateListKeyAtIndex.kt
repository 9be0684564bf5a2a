/*
 * Maps a lazy-list index to key(items[index]), so keys follow items rather than positions.
 */
package me.didit.sdk.features.kyb.components

class StateListKeyAtIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
