/*
 * Holds no text itself; it only reports the new value through onTextChange.
 */
package me.didit.sdk.features.document.components

// Clears the search text.
internal class SearchFieldClearText(
    private val onTextChange: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onTextChange("")
    }
}
